package shm.mobile.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/********************************************
 * Provides a way to load multiple images sequentially from a stream
 *
 *
 *******************************************/
public class ImageBundle {
  private DataInputStream in;
  private boolean threeByteSize;

  /**
   * Assumes the images have a two byte size.
   *
   * @param in the stream to read from
   */
  public ImageBundle(InputStream in) {
    this(in, false);
  }

  /**
   *
   * @param in the stream to read from
   * @param threeByteSize if set the images are assumed to have a three byte
   * size
   */
  public ImageBundle(InputStream in, boolean threeByteSize) {
    // Reads advance the caller's stream, so each image consumes its prefix and bytes from it.
    this.in = new DataInputStream(in);
    this.threeByteSize = threeByteSize;
  }

  /**
   * @return returns the next image in the stream or null if there are no more
   * new images. if you read more images than there are, the behaviour of this
   * function is undefined
   * @throws IOException
   */
  public Image nextImage() throws IOException {
    return nextImage(in, threeByteSize);
  }

  /**
   * Utility function that does the heavy lifting for nextImage and getImage
   * @throws IOException
   */
  private static Image nextImage(DataInputStream in, boolean threeByteSize)
                                                                     throws IOException {
    int size = 0;

    if (threeByteSize) {
      // The size prefix is big-endian and unsigned: bytes 0x01 0x2C give 256 + 44 = 300, with an
      // optional leading byte adding multiples of 65536.
      size = (in.read() << 16);
    }

    size += (in.read() << 8);
    size += in.read();

    byte[] data = new byte[size];
    in.readFully(data);

    Image img = null;
    // A zero size marks the end of the bundle and yields null, consuming only the prefix.
    if (size != 0) {
      img = Image.createImage(data, 0, size);
    }

    return img;
  }

  /**
   * Utility function to read a series of images from a stream until reaching
   * the desired image.
   *
   * @param in the stream to read the images from
   * @param offset the (zero based) index of the desired image
   * @param threeByteSize set if the image sizes in the stream are encoded with
   * three bytes
   * @return an image at offset in stream in or null if no such image exists.
   * @throws IOException
   */
  public static Image getImage(InputStream in, int offset,
                               boolean threeByteSize) throws IOException {
    DataInputStream input = new DataInputStream(in);
    int size = 0;
    // Offset 0 reads the first image. Each pass skips one prefix and its payload, so the prefix
    // width must match how the stream was written.
    for (int i = 0; i < offset; i++) {
      size = threeByteSize ? (input.read() << 16) : 0;
      size += (input.read() << 8) + input.read();
      // skip may move fewer bytes than asked (resource streams do), so the payload is read whole.
      input.readFully(new byte[size]);
    }

    // This returns null if the entry at offset has size zero.
    return nextImage(input, threeByteSize);
  }
}
