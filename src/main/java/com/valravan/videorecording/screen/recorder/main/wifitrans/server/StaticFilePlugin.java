package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class StaticFilePlugin implements RequestPlugin {

  protected String rootDir;

  public StaticFilePlugin(String rootdir) {
    rootDir = rootdir;
  }

  @Override
  public org.b.a.a.c.c_2 serve(Map<String, String> headers, Map<String, String> parms,
      org.b.a.a.c_2 session, String uri) {
    if (rootDir == null) {
      return null;
    }
    uri = uri.trim().replace(File.separatorChar, '/');
    if (uri.indexOf('?') >= 0) {
      uri = uri.substring(0, uri.indexOf('?'));
    }
    File file = new File(rootDir, uri);
    if (file.exists() && file.isFile()) {
      String mimeType = getMimeType(file);
      org.b.a.a.c.c_2 response = serveFile(uri, headers, file, mimeType);
      response.a("Content-Disposition", "attachment");
      return response;
    }
    return null;
  }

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

  protected org.b.a.a.c.c_2 serveFile(String uri, Map<String, String> headers, File file,
      String mime) {
    org.b.a.a.c.c_2 res;
    try {
      if (!isUnderRoot(file)) {
        return forbidden("Access denied.");
      }

      // Calculate etag
      String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + ""
          + file.length()).hashCode());

      // Support (simple) skipping:
      long startFrom = 0;
      long endAt = -1;
      String range = headers.get("range");
      if (range != null) {
        if (range.startsWith("bytes=")) {
          range = range.substring("bytes=".length());
          int minus = range.indexOf('-');
          try {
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
      boolean headerIfRangeMissingOrMatching = (range == null ||
          headers.get("if-range") == null || etag.equals(headers
          .get("if-range")));
      String headerIfNoneMatch = headers.get("if-none-match");
      boolean headerIfNoneMatchPresentAndMatching = headerIfNoneMatch != null &&
          ("*".equals(headerIfNoneMatch) ||
              headerIfNoneMatch.equals(etag));

      if ("image/jpeg".equals(mime) ||
          "image/png".endsWith(mime)) {
        res = serveFileContent(file, mime);
        res.a("Content-Length", "" + fileLen);
        res.a("ETag", etag);
      } else {
        if (headerIfRangeMissingOrMatching && range != null &&
            startFrom >= 0 && startFrom < fileLen) {
          // range request that matches current etag
          // and the startFrom of the range is satisfiable
          if (headerIfNoneMatchPresentAndMatching) {
            // range request that matches current etag
            // and the startFrom of the range is satisfiable
            // would return range from file
            // respond with not-modified
            res = newResponse(org.b.a.a.c.d_2.NOT_MODIFIED, mime,
                "");
            res.a("ETag", etag);
          } else {
            if (endAt < 0) {
              endAt = fileLen - 1;
            }
            long newLen = endAt - startFrom + 1;
            if (newLen < 0) {
              newLen = 0;
            }

            final long dataLen = newLen;
            FileInputStream fis = new FileInputStream(file);
            fis.skip(startFrom);

            res = org.b.a.a.c.c_2.a(org.b.a.a.c.d_2.PARTIAL_CONTENT,
                mime, fis, dataLen);
            res.a("Accept-Ranges", "bytes");
            res.a("Content-Length", "" + dataLen);
            res.a("Content-Range", "bytes " + startFrom + "-" +
                endAt + "/" + fileLen);
            res.a("ETag", etag);
          }
        } else {
          if (headerIfRangeMissingOrMatching && range != null &&
              startFrom >= fileLen) {
            // return the size of the file
            // 4xx responses are not trumped by if-none-match
            res = newResponse(org.b.a.a.c.d_2.RANGE_NOT_SATISFIABLE,
                "text/plain", "");
            res.a("Content-Range", "bytes */" + fileLen);
            res.a("ETag", etag);
          } else {
            if (range == null && headerIfNoneMatchPresentAndMatching) {
              // full-file-fetch request
              // would return entire file
              // respond with not-modified
              res = newResponse(org.b.a.a.c.d_2.NOT_MODIFIED,
                  mime, "");
              res.a("ETag", etag);
            } else {
              if (!headerIfRangeMissingOrMatching &&
                  headerIfNoneMatchPresentAndMatching) {
                // range request that doesn't match current etag
                // would return entire (different) file
                // respond with not-modified

                res = newResponse(org.b.a.a.c.d_2.NOT_MODIFIED,
                    mime, "");
                res.a("ETag", etag);
              } else {
                // supply the file
                res = serveFileContent(file, mime);
                res.a("Content-Length", "" + fileLen);
                res.a("ETag", etag);
              }
            }
          }
        }
      }
    } catch (IOException ioe) {
      res = forbidden("Reading file failed.");
    }
    return res;
  }

  // Announce that the file server accepts partial content requests
  public static org.b.a.a.c.c_2 newResponse(org.b.a.a.c.b_2 status, String mimeType,
      String content) {
    org.b.a.a.c.c_2 res = org.b.a.a.c.c_2.a(status, mimeType, content);
    res.a("Accept-Ranges", "bytes");
    return res;
  }

  private boolean isUnderRoot(File file) throws IOException {
    String base = new File(rootDir, "").getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  private org.b.a.a.c.c_2 serveFileContent(File file, String mime) throws FileNotFoundException {
    org.b.a.a.c.c_2 res = org.b.a.a.c.c_2.a(org.b.a.a.c.d_2.OK, mime,
        new FileInputStream(file), (int) file.length());
    res.a("Accept-Ranges", "bytes");
    return res;
  }

  protected org.b.a.a.c.c_2 forbidden(String s) {
    return org.b.a.a.c.c_2.a(org.b.a.a.c.d_2.FORBIDDEN,
        "text/plain", "FORBIDDEN: " + s);
  }
}
