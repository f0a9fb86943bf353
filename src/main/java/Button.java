// A labelled box in a Menu: text "T" + textId, drawn by Menu.drawItem with frame group style
// (0 normal, 1 SMS purchase, 2 buy); a negative style is not drawn.
public class Button extends Widget
{
	public int textId;
	public int style;

	public Button( Menu menu, int x, int y, int width, int height, int textId, int index, int style, int centerX, int centerY, int anchor )
	{
		super( menu, x, y, width, height, centerX, centerY, anchor, index );
		this.textId = textId;
		this.style = style;
	}
}
