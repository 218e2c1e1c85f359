package quicktime.app.view;

public class GraphicsImporterDrawer {
}
