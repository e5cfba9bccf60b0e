/*
 * Serves files below a root directory over HTTP, with ETag and single byte-range support. serve
 * maps a URI to a file and returns null for anything that is not an existing regular file, so
 * later plugins can answer; subclasses reuse serveFile with a fixed MIME type. serveFile checks
 * that the canonical path stays under the root. It then picks 200, 206, 304, 416 or 403 from the
 * Range, If-Range and If-None-Match headers. Every file response sets Accept-Ranges to bytes.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class StaticFilePlugin implements RequestPlugin {

  /**
   * Protected so subclasses resolve URIs against the same root. A null root makes serve return
   * null.
   */
  protected String rootDir;

  public StaticFilePlugin(String rootdir) {
    rootDir = rootdir;
  }

  @Override
  public fi.iki.elonen.NanoHTTPD.Response serve(Map<String, String> headers, Map<String, String> parms,
      fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
    if (rootDir == null) {
      return null;
    }
    // Backslashes are made into slashes, and everything after the first '?' is dropped. For
    // example, "/a/clip.mp4?x=1" becomes "/a/clip.mp4".
    uri = uri.trim().replace(File.separatorChar, '/');
    if (uri.indexOf('?') >= 0) {
      uri = uri.substring(0, uri.indexOf('?'));
    }
    File file = new File(rootDir, uri);
    if (file.exists() && file.isFile()) {
      String mimeType = getMimeType(file);
      fi.iki.elonen.NanoHTTPD.Response response = serveFile(uri, headers, file, mimeType);
      // "attachment" makes browsers download the file instead of showing it.
      response.addHeader("Content-Disposition", "attachment");
      return response;
    }
    return null;
  }

  /**
   * Matches suffixes without the dot, so "clip.mp4" gives video/mp4. An unknown type gives "".
   */
  protected String getMimeType(File file) {
    String name = file.getName();
    if (name.endsWith("mp4")) {
      return "video/mp4";
    } else if (name.endsWith("jpg") || name.endsWith("jpeg")) {
      return "image/jpeg";
    } else if (name.endsWith("png")) {
      return "image/png";
    } else if (name.endsWith("gif")) {
      return "image/gif";
    }
    return "";
  }

  protected fi.iki.elonen.NanoHTTPD.Response serveFile(String uri, Map<String, String> headers, File file,
      String mime) {
    fi.iki.elonen.NanoHTTPD.Response res;
    try {
      // The root check runs before any header logic, so a URI whose ".." leads out of the root
      // gets 403. The ETag computed next hashes path, modification time and length, so it changes
      // whenever the file is rewritten or resized.
      if (!isUnderRoot(file)) {
        return forbidden("Access denied.");
      }

      // Calculate etag
      String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + ""
          + file.length()).hashCode());

      // Support (simple) skipping:
      long startFrom = 0;
      long endAt = -1;
      // Read in lower case, because NanoHTTPD stores header names that way.
      String range = headers.get("range");
      if (range != null) {
        if (range.startsWith("bytes=")) {
          range = range.substring("bytes=".length());
          int minus = range.indexOf('-');
          try {
            // The start number must be present. "bytes=200-499" gives 200 and 499. "bytes=200-"
            // sets 200, then parsing "" throws, so endAt stays -1. "bytes=-500" parses nothing,
            // leaving startFrom at 0.
            if (minus > 0) {
              startFrom = Long.parseLong(range.substring(0, minus));
              endAt = Long.parseLong(range.substring(minus + 1));
            }
          } catch (NumberFormatException ignored) {
          }
        }
      }

      // Change return code and add Content-Range header when skipping is
      // requested
      long fileLen = file.length();
      // True unless a range request sends an If-Range that differs from the current ETag.
      boolean headerIfRangeMissingOrMatching = (range == null ||
          headers.get("if-range") == null || etag.equals(headers
          .get("if-range")));
      String headerIfNoneMatch = headers.get("if-none-match");
      // "*" matches any ETag.
      boolean headerIfNoneMatchPresentAndMatching = headerIfNoneMatch != null &&
          ("*".equals(headerIfNoneMatch) ||
              headerIfNoneMatch.equals(etag));

      // MIME values that pass this test always get a full 200 with length and ETag, whatever the
      // Range or conditional headers say.
      if ("image/jpeg".equals(mime) ||
          "image/png".endsWith(mime)) {
        res = serveFileContent(file, mime);
        res.addHeader("Content-Length", "" + fileLen);
        res.addHeader("ETag", etag);
      } else {
        // A usable range starts inside the file. For example, on a 1000-byte file any start from 0
        // to 999 gets here.
        if (headerIfRangeMissingOrMatching && range != null &&
            startFrom >= 0 && startFrom < fileLen) {
          // range request that matches current etag
          // and the startFrom of the range is satisfiable
          if (headerIfNoneMatchPresentAndMatching) {
            // range request that matches current etag
            // and the startFrom of the range is satisfiable
            // would return range from file
            // respond with not-modified
            res = newResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_MODIFIED, mime,
                "");
            res.addHeader("ETag", etag);
          } else {
            // An open end means the last byte. With a 1000-byte file, "bytes=200-" gives endAt
            // 999, newLen 800 and Content-Range "bytes 200-999/1000".
            if (endAt < 0) {
              endAt = fileLen - 1;
            }
            long newLen = endAt - startFrom + 1;
            // A reversed range such as "bytes=500-100" gives 100 - 500 + 1 = -399, which is
            // clamped to 0.
            if (newLen < 0) {
              newLen = 0;
            }

            final long dataLen = newLen;
            FileInputStream fis = new FileInputStream(file);
            // Moves the stream to the first requested byte; the fixed-length response then sends
            // dataLen bytes from there.
            fis.skip(startFrom);

            res = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.PARTIAL_CONTENT,
                mime, fis, dataLen);
            res.addHeader("Accept-Ranges", "bytes");
            res.addHeader("Content-Length", "" + dataLen);
            res.addHeader("Content-Range", "bytes " + startFrom + "-" +
                endAt + "/" + fileLen);
            res.addHeader("ETag", etag);
          }
        } else {
          if (headerIfRangeMissingOrMatching && range != null &&
              startFrom >= fileLen) {
            // return the size of the file
            // 4xx responses are not trumped by if-none-match
            res = newResponse(fi.iki.elonen.NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE,
                "text/plain", "");
            res.addHeader("Content-Range", "bytes */" + fileLen);
            res.addHeader("ETag", etag);
          } else {
            // A plain request whose If-None-Match matches gets 304 and no body.
            if (range == null && headerIfNoneMatchPresentAndMatching) {
              // full-file-fetch request
              // would return entire file
              // respond with not-modified
              res = newResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_MODIFIED,
                  mime, "");
              res.addHeader("ETag", etag);
            } else {
              // A failed If-Range means the whole file would be sent; a matching If-None-Match
              // still turns that into 304.
              if (!headerIfRangeMissingOrMatching &&
                  headerIfNoneMatchPresentAndMatching) {
                // range request that doesn't match current etag
                // would return entire (different) file
                // respond with not-modified

                res = newResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_MODIFIED,
                    mime, "");
                res.addHeader("ETag", etag);
              } else {
                // supply the file
                res = serveFileContent(file, mime);
                res.addHeader("Content-Length", "" + fileLen);
                res.addHeader("ETag", etag);
              }
            }
          }
        }
      }
    } catch (IOException ioe) {
      // Also covers failures to resolve canonical paths and to open the file.
      res = forbidden("Reading file failed.");
    }
    return res;
  }

  // Announce that the file server accepts partial content requests
  public static fi.iki.elonen.NanoHTTPD.Response newResponse(fi.iki.elonen.NanoHTTPD.Response.IStatus status, String mimeType,
      String content) {
    fi.iki.elonen.NanoHTTPD.Response res = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, content);
    res.addHeader("Accept-Ranges", "bytes");
    return res;
  }

  /**
   * Canonical paths resolve ".." and links. The separator is added before the prefix test, so a
   * root of "/data/web" does not allow "/data/webx/a".
   */
  private boolean isUnderRoot(File file) throws IOException {
    String base = new File(rootDir, "").getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  /**
   * A full 200 response that streams the whole file with its current length.
   */
  private fi.iki.elonen.NanoHTTPD.Response serveFileContent(File file, String mime) throws FileNotFoundException {
    fi.iki.elonen.NanoHTTPD.Response res = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.OK, mime,
        new FileInputStream(file), file.length());
    res.addHeader("Accept-Ranges", "bytes");
    return res;
  }

  /**
   * Plain-text 403 whose body starts with "FORBIDDEN: ".
   */
  protected fi.iki.elonen.NanoHTTPD.Response forbidden(String s) {
    return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.FORBIDDEN,
        "text/plain", "FORBIDDEN: " + s);
  }
}
