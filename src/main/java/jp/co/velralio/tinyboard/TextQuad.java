/*
 * Groups four character sequences in public mutable fields, which the constructor sets in argument
 * order.
 */
package jp.co.velralio.tinyboard;

final class TextQuad {
	public TextQuad(CharSequence first, CharSequence second,
			CharSequence third, CharSequence fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}
	
	public CharSequence first;
	public CharSequence second;
	public CharSequence third;
	public CharSequence fourth;
}
