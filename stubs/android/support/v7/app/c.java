// Stand-in for android.support.v7.app.c, the shrunk (ProGuard) name of the AlertDialog of the old Android
// support library (not served here), with its builder c.a: a(View) view, a(OnClickListener) positive button,
// b(OnClickListener) negative button, a(OnCancelListener) cancel listener, b(CharSequence) message,
// a() cancelable preset, b() create.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {

        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public c b() {
            return dialog;
        }
    }
}
