package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoWSD;

/**
 * Stand-in for the web services that the app calls and that can't be reached here: the app's
 * backend hosts (backend.example, api.recorder.example, service.example and the others). It is an
 * HTTP server on 127.0.0.1 that answers only the calls that the code makes, from what was posted
 * to it. The app reaches it when the system property {@code durec.server} holds its url (see
 * BackendHost in the app): a call to https://backend.example/user/login then arrives here as
 * /backend.example/user/login, so each host keeps its own paths.
 *
 * Each service registers its calls with {@link #route}; other hosts add theirs the same way. A
 * handler that returns bytes serves them as a file, resumable from a byte offset. A WebSocket
 * address (wss://) is served on the same port, registered with {@link #socket}.
 */
public class StubServer extends NanoWSD {

    /**
     * One call of a service: gets the request, returns the JSON body of a 200 answer or throws
     * {@link HttpError} for another status.
     */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /**
     * An answer other than 200, with its own reason phrase, which some callers read, and a JSON
     * body where the service gives one (an API's error object).
     */
    public static class HttpError extends Exception {
        final int status;
        final Object body;

        public HttpError(int status, String reason) {
            this(status, reason, null);
        }

        public HttpError(int status, String reason, Object body) {
            super(reason);
            this.status = status;
            this.body = body;
        }
    }

    /**
     * A backend answer that ends a call early, such as {"code":401,"message":"bad bduss"}; it is
     * sent with HTTP 200, as the backend sends all its own answers.
     */
    public static class Answer extends Exception {
        final Object body;

        public Answer(Object body) {
            this.body = body;
        }
    }

    /** An answer that sends the caller on to another address, as a web sign-in page does. */
    public static class Redirect extends Exception {
        final String location;

        public Redirect(String location) {
            this.location = location;
        }
    }

    /** What one call carries: query, form fields, headers and, for JSON posts, the body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers,
                String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }

        /** Header names are matched without case. */
        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public JSONObject jsonObject() throws JSONException {
            return new JSONObject(body);
        }

        public JSONArray jsonArray() throws JSONException {
            return new JSONArray(body);
        }
    }

    /** Opens the socket of an upgrade request that reached a service's address. */
    public interface SocketHandler {
        WebSocket open(IHTTPSession session);
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, SocketHandler> sockets = new HashMap<>();

    public StubServer() {
        // Port 0: the system picks a free port, read back by getUrl once started.
        super("127.0.0.1", 0);
    }

    /**
     * Serves method calls of url, a full address as the app names it, such as
     * "https://backend.example/user/login"; its query, if any, is not part of the match.
     */
    public StubServer route(String method, String url, Handler handler) {
        routes.put(method + " " + path(url), handler);
        return this;
    }

    /** Serves WebSocket connections to url, such as "wss://chat.example/live/chat". */
    public StubServer socket(String url, SocketHandler handler) {
        sockets.put(path(url), handler);
        return this;
    }

    /** The path that a call to url arrives at: its host, then its own path, without the query. */
    private static String path(String url) {
        String address = url.replaceFirst("^[a-z]+://", "");
        int query = address.indexOf('?');
        return "/" + (query >= 0 ? address.substring(0, query) : address);
    }

    /** Starts serving and gives the url that the app's setting takes. */
    public String startServer() throws IOException {
        start(SOCKET_READ_TIMEOUT, true);
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (isWebsocketRequested(session) && !sockets.containsKey(session.getUri())) {
            return answer(404, "Not Found", "{}");
        }
        return super.serve(session);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        return sockets.get(session.getUri()).open(session);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                session.parseBody(files);
            }
            String body = files.get("postData");
            if (body == null && files.get("content") != null) {
                body = new String(java.nio.file.Files.readAllBytes(
                        java.nio.file.Paths.get(files.get("content"))), "UTF-8");
            }
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
                params.put(entry.getKey(), entry.getValue().isEmpty() ? "" : entry.getValue().get(0));
            }
            Handler handler = findRoute(session.getMethod().name() + " " + session.getUri());
            if (handler == null) {
                return answer(404, "Not Found", "{}");
            }
            Request request = new Request(session.getMethod().name(), session.getUri(), params,
                    session.getHeaders(), body);
            Object result;
            // Calls come in on a thread each; the services keep plain maps.
            synchronized (this) {
                result = handler.handle(request);
            }
            if (result instanceof byte[]) {
                return file((byte[]) result, request.header("range"));
            }
            return answer(200, "OK", result == null ? "" : result.toString());
        } catch (Redirect e) {
            Response response = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
            response.addHeader("Location", e.location);
            return response;
        } catch (Answer e) {
            return answer(200, "OK", e.body.toString());
        } catch (HttpError e) {
            return answer(e.status, e.getMessage(), e.body == null ? "{}" : e.body.toString());
        } catch (Exception e) {
            return answer(500, "Internal Server Error", "{}");
        }
    }

    /**
     * The route of key; a "*" segment in a route, as in "GET /graph.facebook.com/*", stands for any
     * one segment of the path, such as an object's id.
     */
    private Handler findRoute(String key) {
        Handler handler = routes.get(key);
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            if (handler == null && route.getKey().contains("*") && key.matches(
                    Pattern.quote(route.getKey()).replace("*", "\\E[^/]+\\Q"))) {
                handler = route.getValue();
            }
        }
        return handler;
    }

    private static Response answer(final int status, final String reason, String json) {
        Response.IStatus statusLine = new Response.IStatus() {
            @Override
            public String getDescription() {
                return status + " " + reason;
            }

            @Override
            public int getRequestStatus() {
                return status;
            }
        };
        // 204 carries no body.
        if (status == 204) {
            return newFixedLengthResponse(statusLine, "application/json", "");
        }
        return newFixedLengthResponse(statusLine, "application/json; charset=UTF-8", json);
    }

    /**
     * A file's bytes, or with a "Range: bytes=N-" header the part from N on, as a resumed
     * download asks for it.
     */
    private static Response file(byte[] data, String range) {
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
        }
        byte[] part = java.util.Arrays.copyOfRange(data, from, data.length);
        Response response = newFixedLengthResponse(from > 0 ? Response.Status.PARTIAL_CONTENT
                : Response.Status.OK, "application/octet-stream",
                new java.io.ByteArrayInputStream(part), part.length);
        response.addHeader("Accept-Ranges", "bytes");
        if (from > 0) {
            response.addHeader("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        return response;
    }

    /** A small square picture of one colour (0xRRGGBB), as a PNG: an account's avatar. */
    public static byte[] picture(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The envelope that every backend answer shares: {"code":200,...}. */
    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok");
    }

    /** A backend answer that is not a success, still sent with HTTP 200. */
    public static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
