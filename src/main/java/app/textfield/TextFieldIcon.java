package app.textfield;

import android.view.View;
import android.widget.TextView;

/** An icon shown beside a text field: the field's edit text and the icon's view. */
public final class TextFieldIcon {
    public TextView editText;
    public View iconView;
}
