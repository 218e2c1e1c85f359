package quicktime.std.image;

public class GraphicsExporter extends quicktime.std.comp.Component {
}
