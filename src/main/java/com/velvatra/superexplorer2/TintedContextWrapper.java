/*
 * Wraps a Context so that views inflated through it are recolored to the app's color scheme.
 * getSystemService returns a single TintedLayoutInflater that is built around viewFactory, and
 * that inflater passes the views it creates to viewFactory.onViewCreated, which picks a recoloring
 * by the view's type. The two static applyColorScheme overloads do the actual work. The Drawable
 * form walks gradient, ripple, layer and container drawables through their private state fields
 * down to their colors. The ColorStateList form maps each color through
 * SEResources.getSchemeColor.
 */
package com.velvatra.superexplorer2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.internal.view.menu.ListMenuItemView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EdgeEffect;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.Reflection;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class TintedContextWrapper extends ContextWrapper {

    /**
     * Created on the first LAYOUT_INFLATER_SERVICE request and reused after that, so all inflation
     * through this context shares one inflater.
     */
    private LayoutInflater layoutInflater;
    /**
     * Optional override set through setResources; while it is null, the base context's resources
     * are used.
     */
    private Resources resources;
    /**
     * Recolors each view the inflater hands over and returns that same instance. In the instanceof
     * chain the first matching branch wins. CompoundButton and CheckedTextView are TextView
     * subclasses, so they must be tested before the TextView branch, or they would lose their
     * check-mark tinting.
     */
    private ViewFactory viewFactory = new ViewFactory() {
        @Override
        public View onViewCreated(View view) {
            // A null view is returned as is, so the caller needs no null check of its own.
            if (view == null) {
                return view;
            }
            Resources res = getResources();
            if (view instanceof CompoundButton) {
                CompoundButton _view = (CompoundButton)view;
                ColorStateList colorStateList = _view.getButtonTintList();
                // With no tint set, a two-state list is built: checked gets the accent color, and
                // every other state gets the theme's secondary text color. The empty state set
                // matches anything, so it must come last.
                if (colorStateList == null) {
                    int[] colors = {
                            res.getColor(R.color.color_accent),
                            SEResources.getColorFromTheme(android.R.attr.textColorSecondary)
                    };
                    colorStateList = new ColorStateList(new int[][]{
                            new int[]{ android.R.attr.state_checked },
                            new int[]{}
                    }, colors);
                }
                // applyColorScheme returns the same list it was given, after mapping its colors.
                _view.setButtonTintList(TintedContextWrapper.applyColorScheme(colorStateList));
            } else if (view instanceof CheckedTextView) {
                CheckedTextView _view = (CheckedTextView)view;
                ColorStateList colorStateList = _view.getCheckMarkTintList();
                if (colorStateList == null) {
                    int[] colors = {
                            res.getColor(R.color.color_accent),
                            SEResources.getColorFromTheme(android.R.attr.textColorSecondary)
                    };
                    colorStateList = new ColorStateList(new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    }, colors);
                }
                // The return value is ignored because this list object is the one passed to
                // setCheckMarkTintList next.
                TintedContextWrapper.applyColorScheme(colorStateList);
                _view.setCheckMarkTintList(colorStateList);
            } else if (view instanceof MaterialEditText) {
                MaterialEditText _view = (MaterialEditText)view;
                // The current color is read from the widget's private primaryColor field, then
                // replaced by its scheme-mapped value.
                int primaryColor = (Integer)Reflection.getField(_view, "primaryColor");
                _view.setPrimaryColor(SEResources.getSchemeColor(primaryColor));
            } else if (view instanceof CircularProgressButton) {
                CircularProgressButton _view = (CircularProgressButton)view;
                // The background drawable is recolored in place; no setter is called for it.
                TintedContextWrapper.applyColorScheme(_view.getBackground());
                _view.setColorIndicator(SEResources.getSchemeColor(_view.getColorIndicator()));
                _view.setColorProgress(SEResources.getSchemeColor(_view.getColorProgress()));
                _view.setColorIndicatorBackground(SEResources.getSchemeColor(_view.getColorIndicatorBackground()));
                _view.setIdleColorState(TintedContextWrapper.applyColorScheme(_view.getIdleColorState()));
            } else if (view instanceof TextView) {
                TextView _view = (TextView)view;
                ColorStateList colors = _view.getTextColors();
                // The mapped list is set again as the text color, so the view picks up the change.
                TintedContextWrapper.applyColorScheme(colors);
                _view.setTextColor(colors);
                colors = _view.getBackgroundTintList();
                // The background tint list and the background drawable are mapped but not set
                // again.
                TintedContextWrapper.applyColorScheme(colors);
                Drawable background = _view.getBackground();
                TintedContextWrapper.applyColorScheme(background);
            } else if (view instanceof AbsListView) {
                // The edge glows come from private fields, and either one may be absent, so each
                // is null-checked before it gets the main color.
                EdgeEffect mEdgeGlowTop = (EdgeEffect)Reflection.getField(view, "mEdgeGlowTop");
                if (mEdgeGlowTop != null) {
                    mEdgeGlowTop.setColor(SEResources.getMainColor());
                }
                EdgeEffect mEdgeGlowBottom = (EdgeEffect)Reflection.getField(view, "mEdgeGlowBottom");
                if (mEdgeGlowBottom != null) {
                    mEdgeGlowBottom.setColor(SEResources.getMainColor());
                }
                Drawable background = view.getBackground();
                TintedContextWrapper.applyColorScheme(background);
            } else if (view instanceof FloatingActionButton) {
                FloatingActionButton _view = (FloatingActionButton)view;
                // The button's normal color is the accent and its pressed color is the dark
                // accent, both read straight from resources without scheme mapping.
                int acc = res.getColor(R.color.color_accent);
                int accDark = res.getColor(R.color.color_accent_dark);
                _view.setColorNormal(acc);
                _view.setColorPressed(accDark);
            } else if (view instanceof ImageButton) {
                Drawable background = view.getBackground();
                TintedContextWrapper.applyColorScheme(background);
            } else if (view instanceof FloatingActionsMenu) {
                FloatingActionsMenu _view = (FloatingActionsMenu)view;
                _view.setColor(res.getColor(R.color.color_accent), res.getColor(R.color.color_accent_dark));
            } else if (view instanceof NumberProgressBar) {
                NumberProgressBar _view = (NumberProgressBar)view;
                _view.setReachedBarColor(res.getColor(R.color.color_accent_dark));
                _view.setProgressTextColor(res.getColor(R.color.color_accent_dark));
            } else if (view instanceof ListMenuItemView) { // ListMenuItemView
                Drawable d = view.getBackground();
                TintedContextWrapper.applyColorScheme(d);
            } else if (view instanceof ViewGroup) {
                // Platform ViewGroups are recolored through getBackground. Any other ViewGroup has
                // its private mBackground field read instead. A null drawable is fine, because
                // applyColorScheme returns early on null.
                if (view.getClass().getName().startsWith("android.widget")) {
                    Drawable d = view.getBackground();
                    TintedContextWrapper.applyColorScheme(d);
                } else {
                    Drawable mBackground = (Drawable)Reflection.getField(view, "mBackground");
                    TintedContextWrapper.applyColorScheme(mBackground);
                }
            } else if (view instanceof DiscreteSeekBar) {
                DiscreteSeekBar _view = (DiscreteSeekBar)view;
                // The same accent is passed for both thumb colors; the scrubber gets the dark
                // accent.
                int acc = SEResources.getAccentColor();
                _view.setThumbColor(acc, acc);
                _view.setScrubberColor(SEResources.getAccentColorDark());
            }

            return view;
        }
    };

    public TintedContextWrapper(Context context) {
        super(context);
    }

    @Override
    public Resources getResources() {
        // Falls back to the wrapped context's resources until setResources is given a non-null
        // value.
        return this.resources != null ? this.resources : super.getResources();
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    @Override
    public Object getSystemService(String name) {
        // Only the layout inflater service is intercepted; every other name goes to the base
        // context.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (this.layoutInflater == null) {
                // The inflater is cloned from the base context's inflater but bound to this
                // wrapper, so views are built with this context.
                this.layoutInflater = new TintedLayoutInflater(LayoutInflater.from(getBaseContext()), this, viewFactory);
            }

            return this.layoutInflater;
        }

        return super.getSystemService(name);
    }

    /**
     * Null returns at once. Containers recurse into each child, so nesting of any depth is
     * handled. For example, a LayerDrawable holding a ColorDrawable and a GradientDrawable sends
     * each child to its own branch. RippleDrawable extends LayerDrawable, so its branch must stay
     * first, or its ripple color would never be mapped.
     */
    public static void applyColorScheme(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        if (drawable instanceof GradientDrawable) {
            Object mGradientState = Reflection.getField(drawable, "mGradientState");
            // The solid color list is read from the private gradient state and mapped. It is then
            // set back on the drawable only when present; a null list is skipped.
            ColorStateList mSolidColor = (ColorStateList)Reflection.getField(mGradientState, "mSolidColors");
            TintedContextWrapper.applyColorScheme(mSolidColor);
            if (mSolidColor != null) {
                ((GradientDrawable) drawable).setColor(mSolidColor);
            }
        } else if (drawable instanceof RippleDrawable) {
            Object mState = Reflection.getField(drawable, "mState");
            ColorStateList mColor = (ColorStateList)Reflection.getField(mState, "mColor");
            TintedContextWrapper.applyColorScheme(mColor);

            Object mChildren = Reflection.getField(mState, "mChildren");
            // The child array may hold null slots, which are skipped; each child's drawable is
            // recolored recursively.
            Object[] children = (Object[])mChildren;
            for (Object child : children) {
                if (child == null) {
                    continue;
                }

                Drawable childDrawable = (Drawable) Reflection.getField(child, "mDrawable");
                TintedContextWrapper.applyColorScheme(childDrawable);
            }
        } else if (drawable instanceof LayerDrawable) {
            Object mLayerState = Reflection.getField(drawable, "mLayerState");
            Object children = Reflection.getField(mLayerState, "mChildren");

            Object[] children2 = (Object[])children;
            for (Object child : children2) {
                if (child == null) {
                    continue;
                }

                Drawable childDrawable = (Drawable) Reflection.getField(child, "mDrawable");
                TintedContextWrapper.applyColorScheme(childDrawable);
            }
        } else if (drawable instanceof DrawableContainer) {
            Object mDrawableContainerState = Reflection.getField(drawable, "mDrawableContainerState");
            // Covers state-list style containers: every non-null drawable in the container state's
            // array is recolored, not only the one currently shown.
            Drawable[] mDrawables = (Drawable[])Reflection.getField(mDrawableContainerState, "mDrawables");

            for (Drawable childDrawable : mDrawables) {
                if (childDrawable == null) {
                    continue;
                }

                TintedContextWrapper.applyColorScheme(childDrawable);
            }
        } else if (drawable instanceof ColorDrawable) { // ColorDrawable
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            // The current color is replaced by its scheme-mapped value.
            colorDrawable.setColor(SEResources.getSchemeColor(colorDrawable.getColor()));
        }
    }

    /**
     * Null is returned unchanged. Otherwise the color array is fetched through the hidden
     * getColors method, and each entry is replaced by its scheme color. Then onColorsChanged is
     * called through reflection, and the same object is returned. For example, with {accent,
     * secondary}, where only accent maps to a new color X, the array becomes {X, secondary}.
     */
    public static ColorStateList applyColorScheme(ColorStateList colorStateList) {
        if (colorStateList == null) {
            return colorStateList;
        }
        int[] colors = (int[])Reflection.call(colorStateList, "getColors");
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            int oldColor = c;
            c = SEResources.getSchemeColor(c);
            // Only changed entries are written back into the array.
            if (c != oldColor) {
                colors[i] = c;
            }
        }
        Reflection.call(colorStateList, "onColorsChanged");
        return colorStateList;
    }

}
