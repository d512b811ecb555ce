/*
 * An output filter that XORs every written byte with a repeating mask before passing it to the
 * wrapped stream; the mask must hold at least one byte.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XOROutputStream extends FilterOutputStream {
   private byte[] mask;

   /**
    * The next mask index, carried across write calls: with a 3-byte mask, writing 5 bytes uses
    * indices 0,1,2,0,1, and the next byte uses 2.
    */
   private int loc = 0;

   public XOROutputStream(OutputStream out, byte[] mask) {
      super(out);
      this.mask = mask;
   }

   @Override
   public void write(int o) throws IOException {
      out.write(o ^ mask[loc]);
      incrementLoc();
   }

   @Override
   public void write(byte[] buffer, int off, int len) throws IOException {
      if (len > 0) {
         byte[] applied = new byte[len];
         for (int i = 0; i < len; i++) {
            applied[i] = (byte) (mask[loc] ^ buffer[i + off]);
            incrementLoc();
         }
         out.write(applied, 0, len);
      } else {
         // A zero or negative length is passed through untouched and leaves the mask position
         // unchanged.
         out.write(buffer, off, len);
      }
   }

   void incrementLoc() {
      loc++;
      if (loc >= mask.length) {
         loc = 0;
      }
   }

}
