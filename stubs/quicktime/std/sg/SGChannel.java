package quicktime.std.sg;

public class SGChannel extends quicktime.std.comp.Component {
}
