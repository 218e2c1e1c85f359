package quicktime.std.clocks;

public class TimeRecord extends quicktime.QTObject {
}
