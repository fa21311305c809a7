// Stand-in: the image-size holder of a media library, filled by the dead
// readHeifDimensions copy in MmsNotifications.
package media;

public final class ImageSize {
    public int sourceWidth;
    public int sourceHeight;
    public int width;
    public int height;
    public int rotation;
}
