package quicktime.app.image;

public class QTImageProducer {
}
