/*
 * Loads images from one packed resource, using a separate index resource of big-endian 4-byte end
 * offsets to find each entry's byte range. getImage takes an entry's bytes from the static cache
 * when the index lies within cacheStart..cacheEnd, otherwise reads them from the packed file, then
 * decodes them. Entries beginning with the characters MPNG have a 20-byte header whose bytes 16-19
 * give the length of the image data after it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceImages {
   private int[] offsets;
   private static byte[] cache = null;
   private static byte[] buffer = new byte[1024];
   private static int cacheStart;
   private static int cacheEnd;
           
   public ResourceImages() {
      try {
         // Only the first 1024 index bytes are read, so at most 256 entries are indexed; if
         // reading fails the exception is swallowed and offsets stays null.
         byte[] index = readResource("/r.o", 0, 1024);
         if (index != null) {
            int resourceCount = index.length >> 2;

            int offset = 0;
            this.offsets = new int[resourceCount];

            for(int i = 0; i < resourceCount; i++) {
               // offsets[i] is where entry i ends, so entry i spans from offsets[i-1], or 0, up to
               // offsets[i].
               this.offsets[i] = (index[offset++] & 0xFF) << 24;
               this.offsets[i] |= (index[offset++] & 0xFF) << 16;
               this.offsets[i] |= (index[offset++] & 0xFF) << 8;
               this.offsets[i] |= (index[offset++] & 0xFF);
            }
         }
      } catch (IOException e) {
      }
      System.gc();
   }

   private byte[] readResource(String resource, int start, int count) throws IOException {
      InputStream fis = this.getClass().getResourceAsStream(resource);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int retval;
      int size;
      // Skips the first start bytes by reading them into the shared static buffer and discarding
      // them.
      if (start > 0) {
         for (size = start; size > 0; size -= retval) {
            int readSize = 1024;
            if (size < readSize) {
               readSize = size;
            }

            retval = fis.read(buffer, 0, readSize);
            if (retval < 0) {
               break;
            }
         }
      }

      size = count;
      while (size > 0) {
         int readSize = 1024;
         if (size < readSize) {
            readSize = size;
         }

         retval = fis.read(buffer, 0, readSize);
         // A read of zero or end of stream ends the loop, so a short resource yields fewer than
         // count bytes.
         if (retval > 0) {
            bos.write(buffer, 0, retval);
            size -= retval;
         } else {
            size = 0;
         }
      }

      fis.close();
      return bos.toByteArray();
   }

   public Image getImage(int index) {
      Image img = null;
      byte [] iBuffer = null;
      if (cache != null && index >= cacheStart && index <= cacheEnd) {
         iBuffer = readFromCache(index);
      } else {
         iBuffer = getFrameBytes(index);
      }
      try {
         // Any decoding failure, including a buffer shorter than four bytes, returns null.
         img = iBuffer != null ? (!new String(iBuffer, 0, 4).equals("MPNG") ? Image.createImage(iBuffer, 0, iBuffer.length) : Image.createImage(iBuffer, 20, readInt(iBuffer, 16))) : null;
         iBuffer = null;
         return img;
      } catch (Exception exp) {
          return null;
      }
   }

   public byte [] getFrameBytes(int index) {
       byte [] fBuffer = null;
       if(index < this.offsets.length) {
           // Example: offsets 100 and 250 give entry 1 an offset of 100 and a size of 150.
           int fOffset = index == 0 ? 0 : this.offsets[index-1];
           int fSize = index == 0 ? this.offsets[index] : this.offsets[index] - this.offsets[index-1];
           try {
                fBuffer = readResource("/r",fOffset,fSize);
           } catch (IOException ex) {
               return null;
           }
       }
       return fBuffer;
   }
   
   private byte[] readFromCache(int index) {
      byte[] buffer = null;
      int entryOffset = index == 0 ? 0 : this.offsets[index - 1];
      int cacheOffset = cacheStart == 0 ? 0 : this.offsets[cacheStart - 1];
      // Positions are relative to where cacheStart's entry begins: with offsets 100, 250, 400 and
      // cacheStart 1, entry 2 sits at 150 with size 150.
      int position = entryOffset - cacheOffset;
      int size = index == 0 ? this.offsets[index] : this.offsets[index] - this.offsets[index - 1];
      
      buffer = new byte[size];
      
      System.arraycopy(cache, position, buffer, 0, size);
      
      return buffer;
   }
   
   private static int readInt(byte []buff,int offset)
   { 
     int ch1 = buff[offset++] & 0xFF; 
     int ch2 = buff[offset++] & 0xFF; 
     int ch3 = buff[offset++] & 0xFF; 
     int ch4 = buff[offset++] & 0xFF; 
     return ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4); 
   }
   
}
