package quicktime.std.sg;

public class SGSoundChannel extends SGChannel {
}
