/*
 * A bottom navigation fragment with fixed buttons for favorites, settings, scenes and refresh,
 * plus a press-and-drag radial menu. Pressing the center button fades in six shortcut icons and an
 * overlay. Dragging shows the tag of the icon under the finger as a title, and releasing over an
 * icon opens a device list filtered to that category. Each screen switch clears the activity's
 * fragment back stack and then replaces the mainContent container with the new fragment. A local
 * broadcast receiver, active between onStart and onStop, recolors the center button on connect and
 * disconnect messages, while refresh clicks and scene NFC scans go to delegates the host sets.
 */
package com.obvotix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.incontrol.ha.library.DeviceListActivity;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.SceneListActivity;
import com.obvotix.incontrol.ui.SettingsActivity;
import com.obvotix.service.ConnectionFactory;

public class SpindleMenu extends Fragment
{
    ImageButton favorites, settings, scenes, refresh;
    ImageView shortCut1, shortCut2, shortCut3, shortCut4, shortCut5, shortCut6, glowDot;
    RelativeLayout root;
    View centerButton, view;
    /**
     * Receives NFC scan requests from the scene list. It is read when a scan is asked for, so a
     * delegate set after the scene list opens is still used.
     */
    SceneNfcScanDelegate delegate;
    /**
     * True from an ACTION_DOWN inside the center button until the matching ACTION_UP. It gates
     * selection on release and the titles shown while dragging, and the drag worker threads also
     * read it.
     */
    boolean isTouchStarted;
    TextView tvTitle;
    LinearLayout coverUp;
    Context context;
    View centerButtonBg;
    AnimationDrawable frameAnimation;
    SpindleMenuDelegate spindleDelegate;

    /**
     * Maps the msgtype extra to a center button color. A missing extra reads as 0 and, like any
     * other unknown type, changes nothing.
     */
    private BroadcastReceiver connectionFactoryMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int msgType = intent.getIntExtra("msgtype", 0);
            switch (msgType)
            {
                case 0 :
                    break;
                case ConnectionFactory.BROADCAST_MESSAGE_CONNECTED :
                    setConnectionColor();

                    break;
                case ConnectionFactory.BROADCAST_MESSAGE_DISCONNECTED :
                    setConnectionErrorColor();

                    break;
                default :
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflated without attaching, as onCreateView requires. The overlay, glow dot and center
        // background are looked up here, and the remaining views in onStart.
        view = inflater.inflate(R.layout.bottom_nav, container, false);

        coverUp = (LinearLayout) view.findViewById(R.id.spOverView);
        glowDot = (ImageView) view.findViewById(R.id.spGlow);
        centerButtonBg = view.findViewById(R.id.llCenterButtonBg);

        return view;
    }

    private void hideButton(View button)
    {
        // With no duration set, the fade ends at once and fillAfter keeps the view at alpha 0. The
        // view stays laid out, so the hit tests still use its bounds.
        AlphaAnimation alphaDown = new AlphaAnimation(1f, 0f);
        alphaDown.setFillAfter(true);
        button.startAnimation(alphaDown);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Kept for the settings button, which starts an activity from it.
        context = this.getActivity();

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart, so the center button only recolors while the
        // fragment is started.
        LocalBroadcastManager.getInstance(SpindleMenu.this.getActivity())
                .unregisterReceiver(connectionFactoryMessageReceiver);
    }

    @Override
    public void onStart()
    {

        super.onStart();
        // Only intents with the action connected reach the receiver, and their msgtype extra picks
        // the color.
        LocalBroadcastManager.getInstance(SpindleMenu.this.getActivity())
                .registerReceiver(connectionFactoryMessageReceiver,
                        new IntentFilter("connected"));
        // Views and listeners are looked up and set again on every start. The view field comes
        // from onCreateView, which runs before onStart.
        centerButton = view.findViewById(R.id.llCenterButtonHolder);
        favorites = (ImageButton) view.findViewById(R.id.spFavorites);
        settings = (ImageButton) view.findViewById(R.id.spSettings);
        refresh = (ImageButton) view.findViewById(R.id.spRefresh);
        scenes = (ImageButton) view.findViewById(R.id.spScenes);
        tvTitle = (TextView) view.findViewById(R.id.tvSpindleTitle);

        favorites.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The shown code passes the list mode only through this static field, which is set
                // before the fragment is created.
                DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Favorites;
                Fragment f = new DeviceListActivity();

                // popBackStack only queues a pop, so the count stays the same for the whole loop
                // and one pop is queued per entry. The replace committed next is queued after them
                // and adds a single new entry.
                for (int i = 0; i < getActivity()
                        .getSupportFragmentManager().getBackStackEntryCount(); ++i)
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                FragmentTransaction ft =
                        getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainContent, f);
                ft.addToBackStack(null);
                ft.commit();

            }
        });

        settings.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Settings opens as a separate activity, not in mainContent, so the back stack is
                // left as is.
                Intent i = new Intent(context, SettingsActivity.class);
                context.startActivity(i);
            }
        });

        scenes.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The scene list's NFC callback forwards to this fragment's delegate, looked up at
                // scan time. A toast shows whether that delegate was set.
                Fragment f = new SceneListActivity();

                ((SceneListActivity) f).setNfcDelegate(new SceneNfcScanDelegate()
                {

                    @Override
                    public void scanNfcForScene(String sceneId)
                    {
                        if (delegate != null)
                        {
                            Toast.makeText(getActivity(), "SpindleMenu Delegate", Toast.LENGTH_LONG).show();
                            delegate.scanNfcForScene(sceneId);
                        } else
                        {
                            Toast.makeText(getActivity(), "SpindleMenu Delegate not set", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Same clearing and replace as the favorites button.
                for (int i = 0; i < getActivity()
                        .getSupportFragmentManager().getBackStackEntryCount(); ++i)
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                FragmentTransaction ft =
                        getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainContent, f);
                ft.addToBackStack(null);
                ft.commit();

            }
        });

        refresh.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                if (spindleDelegate != null)
                {
                    spindleDelegate.onRefreshClicked();
                }
            }
        });

        // The six shortcuts start fully transparent and only fade in while the menu is held open.
        root = (RelativeLayout) view.findViewById(R.id.spRoot1);
        shortCut1 = (ImageView) view.findViewById(R.id.spShortCut1);
        hideButton(shortCut1);
        shortCut2 = (ImageView) view.findViewById(R.id.spShortCut2);
        hideButton(shortCut2);
        shortCut3 = (ImageView) view.findViewById(R.id.spShortCut3);
        hideButton(shortCut3);
        shortCut4 = (ImageView) view.findViewById(R.id.spShortCut4);
        hideButton(shortCut4);
        shortCut5 = (ImageView) view.findViewById(R.id.spShortCut5);
        hideButton(shortCut5);
        shortCut6 = (ImageView) view.findViewById(R.id.spShortCut6);
        hideButton(shortCut6);

        root.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, final MotionEvent motionEvent)
            {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // The menu only opens when the touch starts on the center button
                    Rect rect = new Rect(centerButton.getLeft(),
                            centerButton.getTop(), centerButton.getRight(),
                            centerButton.getBottom());
                    // getLeft and getTop are in the button's parent coordinates, while getX and
                    // getY are in root's. This test therefore assumes the button sits directly in
                    // root, and the same holds for the shortcuts in checkShortCutUnderFinger.
                    if (rect.contains((int) motionEvent.getX(),
                            (int) motionEvent.getY()))
                    {
                        isTouchStarted = true;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            // Centers the glow dot on the finger: with a 40 px wide dot and a
                            // touch at x 200, setX gets 180. setX needs API 11, so older devices
                            // skip it.
                            glowDot.setX(motionEvent.getX() - glowDot.getWidth() / 2);
                            glowDot.setY(motionEvent.getY() - glowDot.getHeight() / 2);
                        }

                        animateOn();

                        // Consuming ACTION_DOWN is what lets this listener receive the MOVE and UP
                        // events of the gesture. A press outside the button falls through and
                        // returns false below.
                        return true;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    Fragment f = null;

                    // Shortcuts are tested in order 1 to 6 and then the center button, so where
                    // bounds overlap the first match wins. A release over nothing opens no screen.
                    if (isTouchStarted && checkShortCutUnderFinger(shortCut1, motionEvent))
                    {
                        DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Lights;
                        f = new DeviceListActivity();

                    } else if (isTouchStarted
                            && checkShortCutUnderFinger(shortCut2, motionEvent))
                    {
                        DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Cameras;
                        f = new DeviceListActivity();
                    } else if (isTouchStarted
                            && checkShortCutUnderFinger(shortCut3, motionEvent))
                    {
                        DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Outlets;
                        f = new DeviceListActivity();
                    } else if (isTouchStarted
                            && checkShortCutUnderFinger(shortCut4, motionEvent))
                    {
                        DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Locks;
                        f = new DeviceListActivity();
                    } else if (isTouchStarted
                            && checkShortCutUnderFinger(shortCut5, motionEvent))
                    {
                        DeviceListActivity.displayType =
                                DeviceListActivity.DeviceDisplayType.Thermostats;
                        f = new DeviceListActivity();
                    } else if (isTouchStarted
                            && checkShortCutUnderFinger(shortCut6, motionEvent))
                    {
                        DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Sensors;
                        f = new DeviceListActivity();
                    } else if (isTouchStarted
                            && checkShortCutUnderFinger(centerButton, motionEvent))
                    {
                        // Releasing back on the center button pops every back-stack entry, the
                        // first one included, and opens nothing new.
                        getActivity().getSupportFragmentManager().popBackStack(null,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    // Only a shortcut match sets f. The stack is then cleared and the device list
                    // replaces mainContent, as in the click handlers.
                    if (f != null)
                    {
                        for (int i = 0; i < getActivity()
                                .getSupportFragmentManager().getBackStackEntryCount(); ++i)
                        {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        FragmentTransaction ft =
                                getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.mainContent, f);
                        ft.addToBackStack(null);
                        ft.commit();
                    }

                    // Closes the menu and ends the gesture. A release whose gesture did not start
                    // on the center button falls through and returns false.
                    if (isTouchStarted)
                    {
                        animateOff();
                        isTouchStarted = false;
                        return true;
                    }

                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // Shows the tag of the shortcut under the finger as the title
                    // The worker reads a copy: the system recycles the event once onTouch returns.
                    final MotionEvent move = MotionEvent.obtain(motionEvent);
                    // Each move event gets a new worker thread that runs the hit tests. The text
                    // changes are posted to tvTitle so they run on the UI thread.
                    Thread t = new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // Uses the same order as on release, so the title names the shortcut a
                            // release here would open. Each shortcut needs a tag, whose text
                            // becomes the title.
                            if (isTouchStarted
                                    && checkShortCutUnderFinger(shortCut1, move))
                            {
                                tvTitle.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        tvTitle.setText(shortCut1.getTag().toString());
                                    }
                                });

                            } else if (isTouchStarted
                                    && checkShortCutUnderFinger(shortCut2, move))
                            {
                                tvTitle.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        tvTitle.setText(shortCut2.getTag().toString());
                                    }
                                });
                            } else if (isTouchStarted
                                    && checkShortCutUnderFinger(shortCut3, move))
                            {
                                tvTitle.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        tvTitle.setText(shortCut3.getTag().toString());
                                    }
                                });
                            } else if (isTouchStarted
                                    && checkShortCutUnderFinger(shortCut4, move))
                            {
                                tvTitle.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        tvTitle.setText(shortCut4.getTag().toString());
                                    }
                                });
                            } else if (isTouchStarted
                                    && checkShortCutUnderFinger(shortCut5, move))
                            {
                                tvTitle.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        tvTitle.setText(shortCut5.getTag().toString());
                                    }
                                });
                            } else if (isTouchStarted
                                    && checkShortCutUnderFinger(shortCut6, move))
                            {
                                tvTitle.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        tvTitle.setText(shortCut6.getTag().toString());
                                    }
                                });
                            } else
                            {
                                // Outside all shortcuts, including over the center button or with
                                // no gesture started, the title is cleared.
                                tvTitle.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        tvTitle.setText("");
                                    }
                                });
                            }
                            // Recycled only after every check has read it, because the posted
                            // runnables do not use the event.
                            move.recycle();
                        }
                    });
                    t.start();
                }

                // Runs for every action that reaches this point, so the glow dot also follows the
                // finger on move and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    glowDot.setX(motionEvent.getX() - glowDot.getWidth() / 2);
                    glowDot.setY(motionEvent.getY() - glowDot.getHeight() / 2);
                }
                // Unconsumed events, such as a down outside the center button, return false.
                return false;
            }
        });

    }

    private void startConnectingAnimation()
    {
        // The resource must be a TransitionDrawable, or the cast below throws.
        centerButtonBg.setBackgroundResource(R.drawable.connecting_animation_bg);

        TransitionDrawable background = (TransitionDrawable) centerButtonBg.getBackground();
        int duration = 1000;
        // Cross-fades from the transition's first layer to its second over 1000 ms.
        background.startTransition(duration);

    }

    public void setConnectionErrorColor()
    {
        Drawable d = new ColorDrawable(Color.parseColor("#FF886D"));
        // A solid color replaces whatever background was there, including a transition started by
        // startConnectingAnimation.
        centerButtonBg.setBackgroundDrawable(d);
    }

    public void setConnectionColor()
    {
        Drawable d = new ColorDrawable(Color.parseColor("#11aa6f"));
        centerButtonBg.setBackgroundDrawable(d);
    }

    private boolean checkShortCutUnderFinger(View shortCut, MotionEvent motionEvent)
    {
        Rect rectShortCut = new Rect(shortCut.getLeft(), shortCut.getTop(),
                shortCut.getRight(), shortCut.getBottom());
        // Rect.contains counts the left and top edges but not the right and bottom ones. With left
        // 100 and right 200, x 199.7 truncates to 199 and matches, while x 200 does not.
        if (rectShortCut.contains((int) motionEvent.getX(), (int) motionEvent.getY()))
        {
            return true;
        } else
        {
            return false;
        }

    }

    private void animateOn()
    {
        // One animation object drives all six shortcuts, so they fade in together over 500 ms, and
        // fillAfter holds them at full opacity.
        AlphaAnimation alphaUp = new AlphaAnimation(0f, 1f);
        alphaUp.setDuration(500);
        alphaUp.setFillAfter(true);
        shortCut1.startAnimation(alphaUp);
        shortCut2.startAnimation(alphaUp);
        shortCut3.startAnimation(alphaUp);
        shortCut4.startAnimation(alphaUp);
        shortCut5.startAnimation(alphaUp);
        shortCut6.startAnimation(alphaUp);

        AlphaAnimation alphaUp1 = new AlphaAnimation(0f, 1f);
        alphaUp1.setDuration(500);
        alphaUp1.setFillAfter(true);
        // The overlay is made visible before its fade-in, since animateOff leaves it GONE.
        coverUp.setVisibility(View.VISIBLE);
        coverUp.startAnimation(alphaUp1);

        tvTitle.setVisibility(View.VISIBLE);

        // The glow dot is only shown where setX and setY exist to position it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            glowDot.setVisibility(View.VISIBLE);
        }
    }

    private void animateOff()
    {
        AlphaAnimation alphaDown = new AlphaAnimation(1f, 0f);
        alphaDown.setDuration(500);
        alphaDown.setFillAfter(true);
        shortCut1.startAnimation(alphaDown);
        shortCut2.startAnimation(alphaDown);
        shortCut3.startAnimation(alphaDown);
        shortCut4.startAnimation(alphaDown);
        shortCut5.startAnimation(alphaDown);
        shortCut6.startAnimation(alphaDown);

        // The title disappears at once rather than fading with the shortcuts.
        tvTitle.setVisibility(View.GONE);
        AlphaAnimation alphaDown1 = new AlphaAnimation(1f, 0f);
        alphaDown1.setDuration(500);
        alphaDown1.setFillAfter(true);
        coverUp.startAnimation(alphaDown1);
        // The overlay is set to GONE only when its fade-out ends, so it stays drawn during the 500
        // ms fade.
        alphaDown1.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                coverUp.setVisibility(View.GONE);

            }
        });

        // Unlike animateOn, this hides the dot on every API level.
        glowDot.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host, which performs the NFC scan for a scene id passed on from the scene
     * list.
     */
    public static interface SceneNfcScanDelegate
    {
        public void scanNfcForScene(String sceneId);
    }

    public void setNfcDelegate(SceneNfcScanDelegate delegate)
    {
        this.delegate = delegate;
    }

    public static interface SpindleMenuDelegate
    {
        void onRefreshClicked();
    }

    /**
     * Null leaves the refresh button doing nothing when clicked.
     */
    public void setSpindleDelegate(SpindleMenuDelegate delegate)
    {
        spindleDelegate = delegate;
    }
}
