/*
 * Result callback whose behaviour depends on kind: for any kind other than 1, codes 6, 7 and 8
 * carry a Throwable payload, which is cast.
 */
package unnamed;

public final class ErrorEventFilter implements ResultCallback {
	public final int kind;

	public ErrorEventFilter(int kind) {
		this.kind = kind;
	}

	@Override public void onResult(int code, Object obj) {
		switch (kind) {
		default:
			switch (code) {
			case 6:
			case 7:
			case 8:
				Throwable throwable = (Throwable) obj;
				break;
			}
			break;
		case 1:
			break;
		}
	}

	private final void handleEvent(int code, Object obj) {
	}
}
