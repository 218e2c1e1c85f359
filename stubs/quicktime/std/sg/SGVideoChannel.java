package quicktime.std.sg;

public class SGVideoChannel extends SGChannel {
}
