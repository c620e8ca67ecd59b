/*
 * Animates a two-color rounded gradient behind an ImageView by turning its direction one step
 * every 150 ms. runAnimation stores the context, view and colors in static fields that the
 * repeating runnable reads. It then clears any pending posts on the single static Handler and
 * posts the runnable. Each run advances the tick, builds a new drawable through
 * getGradientDrawable and animationTick, and posts itself again. The loop ends when stopAnimation
 * clears the handler, or when the stored context is not an Activity or is finishing. Because all
 * state is static, only one animation runs at a time.
 */
package com.dordabex.simpleovpncon.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.widget.ImageView;

public class MainButtonUtils
{
    private static final int ANIMATION_DURATION = 150;
    /**
     * The tick takes the values 0 to 8, nine steps per cycle. Ticks 0 and 1 both map to
     * BOTTOM_TOP, so one cycle lasts about 1350 ms.
     */
    private static final int FULL_CIRCLE_TICKS = 8;

    private static int currentTick;

    private static int mColor1, mColor2;

    private static ImageView mMainBtnGradient;

    private static Context mContext;

    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this class,
     * so every tick runs on that thread.
     */
    private static final Handler handler = new Handler();

    final static Runnable runConnect = new Runnable()
    {
        @Override
        public void run()
        {
            ++currentTick;
            if (currentTick > FULL_CIRCLE_TICKS)
            {
                currentTick = 0;
            }

            // A context that is not an Activity, or one that is finishing, ends the loop. The tick
            // has already advanced, but nothing is drawn and nothing is posted again.
            if(mContext instanceof Activity && !((Activity) mContext).isFinishing())
            {
                animationTick(mContext, mMainBtnGradient, currentTick, mColor1, mColor2);

                //post event again with delay
                handler.postDelayed(this, ANIMATION_DURATION);
            }
        }
    };

    protected static void animationTick(Context context, ImageView imgGradient, int currentTick, int color1, int color2)
    {
        GradientDrawable gradientDrawable = getGradientDrawable(color1, color2);
        // Every tick gets a fresh drawable whose direction steps clockwise. For example, tick 3
        // gives LEFT_RIGHT and tick 8 gives BR_TL.
        if (currentTick <= 1)
        {
            gradientDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
        }
        else if (currentTick <= 2)
        {
            gradientDrawable.setOrientation(GradientDrawable.Orientation.BL_TR);
        }
        else if (currentTick <= 3)
        {
            gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        }
        else if (currentTick <= 4)
        {
            gradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
        }
        else if (currentTick <= 5)
        {
            gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        }
        else if (currentTick <= 6)
        {
            gradientDrawable.setOrientation(GradientDrawable.Orientation.TR_BL);
        }
        else if (currentTick <= 7)
        {
            gradientDrawable.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
        }
        else if (currentTick <= 8)
        {
            gradientDrawable.setOrientation(GradientDrawable.Orientation.BR_TL);
        }
        gradientDrawable.setColors(new int[]{color1, color2});

        imgGradient.setBackground(gradientDrawable);
    }

    public static GradientDrawable getGradientDrawable(int color1, int color2)
    {
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { color1, color2 });
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        float radiusInDp = 8f;
        // System density converts the 8 dp radius to pixels. At density 2.0 the corner radius is
        // 16 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        gradientDrawable.setCornerRadius(radiusInDp * density);

        gradientDrawable.setColors(new int[]{color1, color2});
        return gradientDrawable;
    }

    public static void runAnimation(Context context, ImageView imgGradient, int color1, int color2)
    {
        mContext = context;
        mMainBtnGradient = imgGradient;
        mColor1 = color1;
        mColor2 = color2;

        // Clearing first means a repeated call restarts the single loop instead of starting a
        // second loop that would tick twice as often.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runConnect, 0);
    }

    public static void stopAnimation()
    {
        handler.removeCallbacksAndMessages(null);
    }
}
