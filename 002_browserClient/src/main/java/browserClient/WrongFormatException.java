package browserClient;

public class WrongFormatException extends Exception implements ExpressionInterface, MsgInterface {
	private int type;
	/**
	 * The no-argument form uses type STR_RNG_TXT, which getType returns.
	 */
	public WrongFormatException(){
		type = STR_RNG_TXT;
	}
	public WrongFormatException(int type){
		this.type = type;
	}
	protected int getType(){
		return type;
	}
}
