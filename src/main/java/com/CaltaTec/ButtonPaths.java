package com.CaltaTec;

/*
	constant paths to button images
*/
public class ButtonPaths
{
	/**
	 * Paths are relative to the asset root, inside the CaltaTec folder that
	 * MoviePlayerController lists. Each button has a big and a small image, and each of those has
	 * a pushed variant for the pressed state.
	 */
	final static String SKIP_BIG = "CaltaTec/SkipButton_Big.png";
    final static String SKIP_SMALL = "CaltaTec/SkipButton_Small.png";
    final static String SKIP_BIG_PUSHED = "CaltaTec/SkipButtonPushed_Big.png";
    final static String SKIP_SMALL_PUSHED = "CaltaTec/SkipButtonPushed_Small.png";

    final static String PLAY_BIG = "CaltaTec/PlayButton_Big.png";
    final static String PLAY_SMALL = "CaltaTec/PlayButton_Small.png";
    final static String PLAY_BIG_PUSHED = "CaltaTec/PlayButtonPushed_Big.png";
    final static String PLAY_SMALL_PUSHED = "CaltaTec/PlayButtonPushed_Small.png";

    final static String PAUSE_BIG = "CaltaTec/PauseButton_Big.png";
    final static String PAUSE_SMALL = "CaltaTec/PauseButton_Small.png";
    final static String PAUSE_BIG_PUSHED = "CaltaTec/PauseButtonPushed_Big.png";
    final static String PAUSE_SMALL_PUSHED = "CaltaTec/PauseButtonPushed_Small.png";

    final static String ACTION_BIG = "CaltaTec/ActionButton_Big.png";
    final static String ACTION_SMALL = "CaltaTec/ActionButton_Small.png";
    final static String ACTION_BIG_PUSHED = "CaltaTec/ActionButtonPushed_Big.png";
    final static String ACTION_SMALL_PUSHED = "CaltaTec/ActionButtonPushed_Small.png";

    /**
     * The .9.png suffix marks Android nine-patch images, which stretch their middle and keep their
     * edges unscaled.
     */
    final static String SLIDER_BACKGROUND = "CaltaTec/Slider_Background.9.png";
    final static String SLIDER_FOREGROUND = "CaltaTec/Slider_Foreground.9.png";
    final static String SLIDER_HANDLE = "CaltaTec/SliderHandle.png";
}
