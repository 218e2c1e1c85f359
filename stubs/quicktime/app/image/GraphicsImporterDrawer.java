package quicktime.app.image;

public class GraphicsImporterDrawer {
}
