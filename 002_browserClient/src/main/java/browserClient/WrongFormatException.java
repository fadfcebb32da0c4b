package browserClient;

public class WrongFormatException extends Exception implements ExpressionInterface, MsgInterface {
	private int type;
	/**
	 * The no-argument form uses type 6, which getType returns.
	 */
	public WrongFormatException(){
		type = 6;
	}
	public WrongFormatException(int type){
		this.type = type;
	}
	protected int getType(){
		return type;
	}
}
