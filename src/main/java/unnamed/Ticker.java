package unnamed;

/*
 * Converts elapsed milliseconds into whole units at a per-second ratio, carrying the remainder between calls
 */
public final class Ticker
{
	private int ratio, remainder;
	
	public Ticker() {}
	public Ticker(int ratio) { setRatio(ratio); }
	public final void setRatio(int ratio) { setRatio(ratio, true); }		
	
	public final void setRatio(int ratio, boolean reset)
	{
		this.ratio = ratio;
		if (reset) remainder = 0;
	}
	
	/**
	 * Example: at ratio 30, 50 ms gives 1500, so it returns 1 and keeps 500. The next 50 ms gives
	 * 2000, so it returns 2.
	 */
	public final int advance(int ms)
	{
		final int advance = remainder + (ratio * ms);
		remainder = advance % 1000;
		return advance / 1000;
	}
	
	public final int getRatio() { return ratio; }
}
