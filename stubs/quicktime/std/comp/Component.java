package quicktime.std.comp;

public class Component extends quicktime.QTObject {
}
