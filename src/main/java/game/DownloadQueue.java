/*
 * Runs a background worker thread that downloads queued URLs over HTTP one at a time and hands the
 * bodies back in arrival order. Callers add URLs with append, which wakes the worker. The worker
 * calls the static fetch for the head URL and stores any non-null result in a FIFO that getResult
 * drains. Static state is shared by every fetch call: the error counter drives both the pause
 * between downloads and the redirect limit, a one-shot Referer header, and a single read buffer.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class DownloadQueue implements Runnable {
   /**
    * Counts content-type retries in fetch; the second mismatch resets it and gives up.
    */
   private static int important_servor = 0;
   private Vector results = new Vector();
   /**
    * Raised on each failed status, redirect or exception and reset to 0 once a body starts
    * downloading; it also sets the pause between queued downloads.
    */
   public static byte m_networkError = 0;
   /**
    * When non-empty, sent as the Referer header on the next request only, then cleared.
    */
   private static String referer = "";
   private static byte[] readingBuffer = new byte[1024];
   /**
    * True only while the worker is inside its wait block, so notifyWorker calls notify only when
    * someone is waiting.
    */
   private boolean pendingWait = false;
   /**
    * Checked at the top of the loop and after each wake-up; clearing it stops the worker.
    */
   public boolean alive = true;
   private Vector todoList = new Vector();

   /**
    * Resets the shared error count and starts the worker at once, so URLs appended right after
    * construction are picked up.
    */
   public DownloadQueue() {
      m_networkError = 0;
      Thread thread;
      (thread = new Thread(this)).start();
   }

   public final void append(String url) {
      this.todoList.addElement(url);
      this.notifyWorker();
   }

   public final synchronized void notifyWorker() {
      if(this.pendingWait) {
         this.notify();
      }

   }

   /**
    * Returns -3 when results is null, otherwise the number of undrained downloads.
    */
   public final int getResultCount() {
      synchronized(this.results) {
         if(this.results == null) {
            return -3;
         }

         return this.results.size();
      }
   }

   /**
    * Removes the oldest result; returns null when the queue is empty or the removed entry is not a
    * byte array.
    */
   public final byte[] getResult() {
      byte[] result = null;
      synchronized(this.results) {
         if(!this.results.isEmpty()) {
            Object first = this.results.firstElement();
            this.results.removeElementAt(0);
            if(first instanceof byte[]) {
               result = (byte[])first;
            }
         }
      }

      return result;
   }

   public final boolean hasWork() {
      return !this.todoList.isEmpty() || !this.results.isEmpty();
   }

   public final void run() {
      byte[] data = null;

      while(this.alive) {
         data = null;

         // Inside the monitor, the size is checked again after pendingWait is set, so a URL added
         // before the wait starts is not missed.
         while(this.todoList.size() == 0) {
            try {
               synchronized(this) {
                  this.pendingWait = true;
                  if(this.todoList.size() == 0) {
                     this.wait();
                  }
                  this.pendingWait = false;
               }
            } catch (Exception e) {
               ;
            }

            if(!this.alive) {
               return;
            }
         }

         // The URL is removed only after its fetch ends, so hasWork stays true during the
         // download.
         if(this.todoList.size() != 0) {
            String url = (String)this.todoList.elementAt(0);
            // Status-code arrays and the one-byte failure default are queued as well; only a null
            // result is dropped.
            if((data = fetch(url, false)) != null) {
               synchronized(this.results) {
                  this.results.addElement(data);
               }
            }

            this.todoList.removeElementAt(0);

            try {
               // back off longer after each network error
               Thread.sleep((long)(500 << Math.min(m_networkError & 0xFF, 5)));
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   public static byte[] fetch(String url, boolean redirected) {
      String originalUrl = url;
      HttpConnection connection = null;
      InputStream stream = null;
      int slashIndex = 0;
      // Returned unchanged when an exception occurs before the body is read or when the redirect
      // limit is hit.
      byte[] data = new byte[]{99};

      try {
         try {
            if(url.startsWith("http://")) {
               url = url.substring(7);
            }

            String requestUrl;
            if(Util.useWapProxy) {
               // go through the WAP gateway; the real host is sent in X-Online-Host
               slashIndex = url.indexOf(47);
               // The URL needs a '/' after the host; otherwise indexOf gives -1, substring throws
               // and the catch returns the default.
               String path = url.substring(slashIndex);
               requestUrl = new StringBuffer().append("http://").append("10.0.0.172:80").append(path).toString();
            } else {
               requestUrl = new StringBuffer().append("http://").append(url).toString();
            }

            // Mode 1 is Connector.READ, and true asks for timeout exceptions.
            connection = (HttpConnection)Connector.open(requestUrl, 1, true);
            connection.setRequestMethod("GET");
            if(Util.useWapProxy) {
               connection.setRequestProperty("X-Online-Host", url.substring(0, slashIndex));
            }

            if(referer != null && !"".equals(referer)) {
               connection.setRequestProperty("Referer", referer);
               referer = "";
            }

            connection.setRequestProperty("Connection", "close");
            int responseCode = connection.getResponseCode();
            Thread.yield();
            if(responseCode != 200 && responseCode != 302) {
               ++m_networkError;
               connection.close();
               // Status packed low byte first, e.g. 404 → {(byte)0x94, 0x01}.
               return new byte[]{(byte)responseCode, (byte)(responseCode >> 8)};
            }

            if(responseCode == 302) {
               String location = connection.getHeaderField("Location");
               // A path-only Location keeps the host of this request (url has lost its "http://").
               if(location != null && location.startsWith("/") && !location.startsWith("//")) {
                  location = (url.indexOf(47) < 0 ? url : url.substring(0, url.indexOf(47))) + location;
               }
               // Starting from 0 errors, the first two redirects are followed and the third
               // returns the default.
               if(++m_networkError > 2) {
                  return data;
               }

               return fetch(location, true);
            }

            String type;
            // The check is skipped for redirected fetches and when the server sends no content
            // type.
            if((type = connection.getType()) != null && !type.startsWith("audio/midi") && !redirected) {
               // unexpected content type: retry the original URL once
               if(important_servor >= 1) {
                  important_servor = 0;
                  return null;
               }

               ++important_servor;
               return fetch(originalUrl, false);
            }

            m_networkError = 0;
            stream = connection.openInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int offset = 0;
            int read;

            // The offset advances through the buffer and wraps at 1024, so each read asks for at
            // least one byte.
            while((read = stream.read(readingBuffer, offset, 1024 - offset)) >= 0) {
               output.write(readingBuffer, offset, read);
               if((offset += read) >= 1024) {
                  offset = 0;
               }

               Thread.yield();
            }

            data = output.toByteArray();
            output.close();
         } catch (Exception e) {
            // A failure while reading the body also ends here, and data keeps its one-byte
            // default.
            ++m_networkError;
         }
      } finally {
         // Runs on every exit, including the early returns above.
         Util.closeQuietly(stream);
         if(connection != null) {
            try {
               connection.close();
            } catch (Exception e) {
               ;
            }
         }

      }

      // Early returns skip this reset, but a retried fetch that completes clears the counter for
      // the outer call.
      important_servor = 0;
      return data;
   }
}
