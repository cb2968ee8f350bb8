/*
 * Four-digit passcode pad that unlocks the app, turns the app lock off, or sets a new code.
 * onCreate picks the starting state from the action argument and the stored password. Each digit
 * button feeds onDigitPressed, which on the fourth digit builds a string and hands it to
 * processPassword. An entered code is checked at once, while the set-code flow moves through the
 * current, new and retype states after a short pause. Results are written to the default
 * preferences and to MainActivity.lockState, and the listener, if given, is told when a code is
 * set or disabled.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.view.ToastHelper;
import com.media.callrecorder.auto.R;

public class PassCodeFragment extends BaseCallFragment {
    /**
     * Indexed by digit, so buttons[7] is the key for 7.
     */
    private Button[] buttons = new Button[10];
    private ImageView[] circles = new ImageView[4];
    /**
     * Digits of the code being typed; digitCount says how many of the four are filled.
     */
    private int[] enteredDigits = new int[4];
    private int digitCount = 0;
    /**
     * Holds the code being checked, or the first entry of the set flow; retypeInput holds the
     * confirmation so the two can be compared.
     */
    private String input = "";
    private String retypeInput = "";

    private static final int STATE_RETYPE_PASSWORD = 96;
    private static final int STATE_ENTER_PASSWORD = 97;
    private static final int STATE_CURRENT_PASSWORD = 88;
    private static final int STATE_NEW_PASSWORD = 89;
    /**
     * Default until onCreate overrides it from the action.
     */
    private int state = STATE_NEW_PASSWORD;

    public static final String ACTION_SET_PASSWORD = "action_set_password";
    public static final String ACTION_ENTER_PASSWORD = "action_enter_password";
    public static final String ACTION_DISABLE_PASS = "action_disable_pass";

    private String savedPassword;
    private String action;
    private Toolbar toolbar;
    private TextView titleView;
    private SharedPreferences preferences;

    private Vibrator vibrator;
    /**
     * Set only through newInstance and held only as a field, so each use checks it for null.
     */
    private PassCodeListener listener;

    /**
     * The action goes in the arguments, but the listener is stored directly on the instance.
     */
    public static PassCodeFragment newInstance(String action, PassCodeListener listener) {
        Bundle args = new Bundle();
        args.putString("extra_pass_action", action);
        PassCodeFragment fragment = new PassCodeFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppUtils.getDefaultPrefs(getActivity());
        savedPassword = preferences.getString("password", null);
        action = getArguments().getString("extra_pass_action");
        // Both unlocking and disabling start by asking for the stored code.
        if (ACTION_ENTER_PASSWORD.equals(action) || action.equals(ACTION_DISABLE_PASS)) {
            state = STATE_ENTER_PASSWORD;
        }

        // Setting a code when one is stored first asks for the current one; with none stored
        // (empty or missing), the flow goes straight to entering a new code.
        if (ACTION_SET_PASSWORD.equals(action)) {
            if (TextUtils.isEmpty(savedPassword)){
                state = STATE_NEW_PASSWORD;
            } else {
                state = STATE_CURRENT_PASSWORD;
            }
        }
        // Used for the short buzz on each wrong entry.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
    }

    private void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        // The enter flow has no toolbar and so no back arrow; popBackStack handles its back
        // press.
        if (action.equals(ACTION_ENTER_PASSWORD)) {
            toolbar.setVisibility(View.GONE);
            return;
        } else if (action.equals(ACTION_SET_PASSWORD)) {
            toolbar.setTitle(R.string.title_set_password);
        } else if (action.equals(ACTION_DISABLE_PASS)){
            toolbar.setTitle(R.string.title_disable_app_lock);
        }
        // The set and disable flows get a back arrow that goes through popBackStack.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(v -> popBackStack());
    }

    private void setupViews(View view) {
        titleView = view.findViewById(R.id.text_title);

        // The prompt follows the starting state; retype is never a starting state, so it has no
        // case here.
        switch (state) {
            case STATE_CURRENT_PASSWORD:
                titleView.setText(R.string.enter_current_password);
                break;
            case STATE_NEW_PASSWORD:
                titleView.setText(R.string.enter_new_password);
                break;
            case STATE_ENTER_PASSWORD:
                titleView.setText(R.string.title_enter_password);
                break;
            default:
                break;
        }

        buttons[0] = view.findViewById(R.id.btn_0);
        buttons[1] = view.findViewById(R.id.btn_1);
        buttons[2] = view.findViewById(R.id.btn_2);
        buttons[3] = view.findViewById(R.id.btn_3);
        buttons[4] = view.findViewById(R.id.btn_4);
        buttons[5] = view.findViewById(R.id.btn_5);
        buttons[6] = view.findViewById(R.id.btn_6);
        buttons[7] = view.findViewById(R.id.btn_7);
        buttons[8] = view.findViewById(R.id.btn_8);
        buttons[9] = view.findViewById(R.id.btn_9);

        circles[0] = view.findViewById(R.id.image_circle_1);
        circles[1] = view.findViewById(R.id.image_circle_2);
        circles[2] = view.findViewById(R.id.image_circle_3);
        circles[3] = view.findViewById(R.id.image_circle_4);

        // The delete label turns dark grey while pressed and is white otherwise.
        int[][] gray_states = new int[][] {
                new int[] { android.R.attr.state_pressed},
                new int[] {}
        };
        int[] gray_colors = new int[] {
                Color.DKGRAY,
                Color.WHITE
        };
        ColorStateList gray_color = new ColorStateList(gray_states, gray_colors);
        ((TextView) view.findViewById(R.id.btn_del)).setTextColor(gray_color);

        for (int i = 0; i < 10; i++) {
            // A copy of the loop index is captured so each listener sends its own digit.
            final int index = i;
            buttons[index].setOnClickListener(v -> {
                onDigitPressed(index);
            });
        }

        // Delete empties the last filled circle and steps digitCount back; the old digit stays in
        // enteredDigits and is overwritten by the next press.
        view.findViewById(R.id.btn_del).setOnClickListener(v -> {
            if (digitCount > 0) {
                circles[digitCount - 1].setImageResource(R.drawable.border_circle);
                digitCount--;
            }
        });
    }

    private void onDigitPressed(int digit) {
        // Presses past the fourth are ignored until processPassword resets digitCount.
        if (digitCount < 4) {
            circles[digitCount].setImageResource(R.drawable.circle);
            enteredDigits[digitCount] = digit;
            digitCount++;
            if (digitCount == 4) {
                // In the retype state the digits go to retypeInput, so input still holds the first
                // entry; for example, typing 1,2,3,4 then 1,2,3,5 gives input "1234" and
                // retypeInput "1235".
                if (state != STATE_RETYPE_PASSWORD){
                    input = "";
                } else {
                    retypeInput = "";
                }
                for (int i: enteredDigits){
                    if (state == STATE_RETYPE_PASSWORD){
                        retypeInput += String.valueOf(i);
                    } else {
                        input += String.valueOf(i);
                    }
                }
                processPassword();
            }
        }
    }

    /**
     * Called with the fourth circle filled; each failing or set-flow path empties the circles and
     * resets digitCount, either after 300 ms or through the activity and back stack.
     */
    private void processPassword(){
        if (state == STATE_ENTER_PASSWORD){
            // savedPassword was read once in onCreate; when none is stored, equals with null
            // fails, so every entry counts as wrong.
            if (input.equals(savedPassword)){
                if (ACTION_ENTER_PASSWORD.equals(action)){
                    // Unlocking resets the lock state and has MainActivity rebuild its main screen
                    // instead of popping this one.
                    MainActivity.lockState = MainActivity.INITIAL_STATE;
                    ((MainActivity) getActivity()).resetMainFragment();
                } else if (ACTION_DISABLE_PASS.equals(action)){
                    // Disabling turns the lock flag off, removes the stored code and leaves the
                    // screen.
                    MainActivity.lockState = MainActivity.UNLOCKED;
                    preferences.edit().putBoolean("enable_app_lock",false).apply();
                    preferences.edit().putString("password",null).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_disable_app_lock), Toast.LENGTH_SHORT);
                    if (listener != null){
                        listener.onPasswordDisabled();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else {
                // The circles are cleared after 300 ms so the fourth filled dot is seen first,
                // while the toast and buzz come at once.
                new Handler().postDelayed(() -> {
                    for (int i = 0; i < 4; ++i){
                        circles[i].setImageResource(R.drawable.border_circle);
                    }
                    digitCount = 0;
                }, 300);
                ToastHelper.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                vibrator.vibrate(300);
            }
        } else {
            // The set flow also waits 300 ms, then acts on the state it finds and clears the pad.
            new Handler().postDelayed(() -> {
                // Back within the pause has detached the screen: nothing is left to update.
                if (getActivity() == null) return;
                switch (state){
                    case STATE_CURRENT_PASSWORD:
                        // A wrong current code leaves the state unchanged, so the user tries
                        // again.
                        if (input.equals(savedPassword)){
                            state = STATE_NEW_PASSWORD;
                            titleView.setText(R.string.enter_new_password);
                        } else {
                            ToastHelper.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                            vibrator.vibrate(300);
                        }
                        break;
                    case STATE_NEW_PASSWORD:
                        // The new code stays in input while the user types it again.
                        state = STATE_RETYPE_PASSWORD;
                        titleView.setText(R.string.retype_password);
                        break;
                    case STATE_RETYPE_PASSWORD:
                        // On a match, the code and the lock flag are saved and the screen is
                        // closed; on a mismatch, the flow returns to entering a new code and the
                        // first entry is dropped.
                        if (input.equals(retypeInput)){
                            if (listener != null){
                                listener.onPasswordSet();
                            }
                            ToastHelper.show(getActivity(), getString(R.string.msg_set_password_success), Toast.LENGTH_SHORT);
                            MainActivity.lockState = MainActivity.INITIAL_STATE;
                            preferences.edit().putString("password", retypeInput).apply();
                            preferences.edit().putBoolean("enable_app_lock",true).apply();
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            ToastHelper.show(getActivity(), getString(R.string.msg_retype_pass_not_match), Toast.LENGTH_SHORT);
                            state = STATE_NEW_PASSWORD;
                            titleView.setText(R.string.enter_new_password);
                            vibrator.vibrate(300);
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every case, so the pad is empty for the next entry.
                for (int i = 0; i < 4; ++i){
                    circles[i].setImageResource(R.drawable.border_circle);
                }
                digitCount = 0;
                //reset input
            }, 300);
        }
    }

    @Override
    public void popBackStack() {
        // On the unlock screen, back closes the whole activity instead of revealing what is behind
        // the lock.
        if (ACTION_ENTER_PASSWORD.equals(action)){
            getActivity().finish();
        } else {
            super.popBackStack();
        }
    }

    /**
     * Callbacks for the set and disable flows; the unlock flow calls neither.
     */
    public interface PassCodeListener{
        void onPasswordSet();

        void onPasswordDisabled();
    }
}
