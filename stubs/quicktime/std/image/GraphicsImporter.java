package quicktime.std.image;

public class GraphicsImporter extends quicktime.std.comp.Component {
}
