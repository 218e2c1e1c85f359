package quicktime.std.sg;

public class SequenceGrabber extends quicktime.std.comp.Component {
}
