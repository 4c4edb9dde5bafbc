package unnamed;

/**
 * A checkable row of an option list (ShareMenu): a label and an optional icon (0 for none).
 */
public class ButtonRowItem {

    private final CharSequence label;
    private final int iconRes;
    private boolean checked;

    public ButtonRowItem(CharSequence label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    public CharSequence getLabel() {
        return label;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
