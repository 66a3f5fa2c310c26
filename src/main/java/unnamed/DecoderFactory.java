package unnamed;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;

public final class DecoderFactory extends CandidateCollector 
{

	@Override
	public final BinaryBitmap createWrapper(LuminanceSource source) 
	{
		// The source is inverted, then binarized, before the bitmap.
		InvertedLuminanceSource invertedSource = new InvertedLuminanceSource(source);
		return new BinaryBitmap(new HybridBinarizer(invertedSource));
	}
	
	//just runs super
	public DecoderFactory(Reader reader) 
	{
		super(reader);
	}
}
