/*
 * An EditText that reports touches, the Done and Next IME actions, the Back key and detachment to
 * one EditorActions listener. Every report except detachment is made from a new thread after a 100
 * ms sleep, so listener methods run off the main thread and must post any view work back to it.
 * Until setActions is called, the calls hit a null listener and the exception is swallowed, so
 * nothing is reported.
 */
package fr.dorriria.amomdrive.SubClass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class EventEditText extends EditText {
    /**
     * Kept to reach the input method service when Back hides the keyboard.
     */
    Context context;
    private EditorActions actions;

    public EventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Callbacks are fired from a short-delayed background thread
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View pV, MotionEvent pEvent) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            actions.onFocusTouched();
                        } catch (Exception e) {
                         }
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
                return false;
            }
        });
        this.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView pView, int pActionId, KeyEvent pEvent) {

                if (pActionId == EditorInfo.IME_ACTION_DONE) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                                actions.onDoneAction();
                            } catch (Exception e) {
                             }

                        }
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                }

                if (pActionId == EditorInfo.IME_ACTION_NEXT) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                                actions.onNextAction();
                            } catch (Exception e) {
                            }
                        }
                    };

                    Thread thread = new Thread(runnable);
                    thread.start();
                }

                // Returning false lets the default IME action handling, such as moving focus on
                // Next, still run.
                return false;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unlike the other callbacks, this sleep and call run on the thread doing the detach,
        // delaying it by 100 ms.
        try {
            Thread.sleep(100);
            actions.onFocusTouched();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyPreIme(int pKey_code, KeyEvent pEvent) {
        // Back is caught before the IME consumes it so the keyboard can be hidden and the listener
        // told, once per press: on the key going down.
        if (pKey_code == KeyEvent.KEYCODE_BACK && pEvent.getAction() == KeyEvent.ACTION_DOWN) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        actions.onKeyBack();
                    } catch (Exception e) {
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden right away while onKeyBack follows on its own thread; the
            // hide result decides whether Back is consumed here or passed on.
            return imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
        return false;
    }


    public void setActions(EditorActions pActions) {
        this.actions = pActions;
    }

    /**
     * One method per reported event; an implementer must supply all four even if it ignores some.
     */
    public interface EditorActions {
        void onDoneAction();

        void onFocusTouched();

        void onKeyBack();

        void onNextAction();
    }

}
