package unnamed;

public final class DecoderFactory extends CandidateCollector 
{

	@Override
	public final BarcodeResultListener createWrapper(InputSource source) 
	{
		// The source is wrapped by x6, then m6, before the listener.
		x6 invertexSource = new x6(source);
		return new BarcodeResultListener(new m6(invertexSource));
	}
	
	//just runs super
	public DecoderFactory(m8 reader) 
	{
		super(reader);
	}
}
