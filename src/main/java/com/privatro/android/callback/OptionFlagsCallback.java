package com.privatro.android.callback;

/**
 * The three flags are set together; options two and three go into OrderItem.
 */
public interface OptionFlagsCallback {

	public void setOptionFlags(boolean optionOne, boolean optionTwo, boolean optionThree);
	
	public boolean isOptionOne();
	
	public boolean isOptionTwo();
	
	public boolean isOptionThree();
	
}
