package quicktime.std.qtcomponents;

public class MovieExporter extends quicktime.std.comp.Component {
}
