package unnamed;

public final class AlternatingWrapper extends CandidateCollector {
    public boolean toggled;

    public AlternatingWrapper(BarcodeReader reader) {
        super(reader);
    }

    /**
     * Alternates on each call, starting with the source as-is. Successive attempts therefore try
     * both normal and inverted luminance.
     */
    @Override
    public final BarcodeResultListener createWrapper(InputSource source) {
        if (this.toggled) {
            this.toggled = false;
            InvertedLuminanceSource invertedSource = new InvertedLuminanceSource(source);
            return new BarcodeResultListener(new HybridBinarizer(invertedSource));
        } else {
            this.toggled = true;
            return new BarcodeResultListener(new HybridBinarizer(source));
        }
    }
}
