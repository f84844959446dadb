/*
 * Builds and shows a simple error dialog with a fixed sad-cloud image, one message and up to three
 * footer buttons. DialogBuilder collects the message, button ids, labels and listeners into a
 * DialogParams, and build() hands that object to the private constructor. onCreate then inflates
 * the layout and fills it from those params. A button click reports the caller's button id, not
 * the view id, to the single click listener.
 */
package dev.cobalt.coat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.gh.reisxd.playtube.R;

/**
 * A class that mimics the frequent usage of AlertDialog for simple error cases.
 */
class CoatErrorDialog extends Dialog {
  /**
   * The dialog keeps this same instance from the builder, so builder calls made after build() but
   * before onCreate still change what is shown.
   */
  private static class DialogParams {
    private int buttonCount = 0;
    private int[] buttonIds = new int[3];
    private int[] buttonLabels = new int[3];
    private int messageId;
    private OnDismissListener dismissListener;
    private OnClickListener clickListener;
  }

  public static class DialogBuilder {
    private Context context;
    private DialogParams params = new DialogParams();

    public DialogBuilder(Context context) {
      this.context = context;
    }

    public DialogBuilder setMessage(int messageId) {
      this.params.messageId = messageId;
      return this;
    }

    public DialogBuilder addButton(int buttonId, int labelId) {
      // The id and label arrays have three slots, so a fourth button throws here instead of
      // indexing past their end.
      if (this.params.buttonCount >= 3) {
        throw new IllegalArgumentException("Too many buttons");
      }

      this.params.buttonIds[this.params.buttonCount] = buttonId;
      this.params.buttonLabels[this.params.buttonCount] = labelId;
      this.params.buttonCount++;
      return this;
    }

    public DialogBuilder setClickListener(OnClickListener clickListener) {
      this.params.clickListener = clickListener;
      return this;
    }

    public DialogBuilder setDismissListener(OnDismissListener dismissListener) {
      this.params.dismissListener = dismissListener;
      return this;
    }

    public CoatErrorDialog build() {
      return new CoatErrorDialog(context, this.params);
    }
  }

  private final DialogParams params;

  private CoatErrorDialog(Context context, DialogParams params) {
    super(context);
    this.params = params;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.coat_error_dialog);

    ImageView image = findViewById(R.id.image);
    image.setImageDrawable(
        getContext()
            .getResources()
            .getDrawable(R.drawable.lb_ic_sad_cloud, getContext().getTheme()));
    TextView message = findViewById(R.id.message);
    message.setText(this.params.messageId);

    // The footer buttons follow the first one in its parent.
    Button baseFooterButton = findViewById(R.id.button_1);
    // Buttons are found by position: button i is the footer child at insertIndex + i. For example,
    // with two buttons and button_1 at index 0, children 0 and 1 are used. The layout must
    // therefore place at least buttonCount Button views in a row starting at button_1.
    ViewGroup footerView = (ViewGroup)baseFooterButton.getParent();
    int insertIndex = footerView.indexOfChild(baseFooterButton);

    for (int i = 0; i < params.buttonCount; i++) {
      Button button = (Button) footerView.getChildAt(insertIndex + i);
      button.setText(this.params.buttonLabels[i]);
      button.setVisibility(View.VISIBLE);
      final int buttonId = this.params.buttonIds[i];
      button.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The click listener is read at click time with no null check, so a dialog that has
              // buttons needs setClickListener to have been called.
              params.clickListener.onClick(CoatErrorDialog.this, buttonId);
            }
          });
    }

    setOnDismissListener(this.params.dismissListener);
  }
}
