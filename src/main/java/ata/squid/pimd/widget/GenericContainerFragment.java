/*
 * Base dialog fragment that builds a titled frame, lets the subclass fill its content area, and
 * looks up the tutorial dialogue overlay for subclasses to use. onCreateView calls getTitle and
 * then setupView on the subclass, and the result is added to the frame. Both the close button and
 * the root view dismiss the fragment.
 */
package ata.squid.pimd.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.squid.common.BaseDialogFragment;
import ata.squid.pimd.R;
import ata.squid.pimd.tutorial.TutorialDialogueView;

/**
 * Full-screen pop-up with a titled frame: the subclass names the title and builds the content,
 * which goes into the frame's content area. The close button and a tap outside the frame dismiss
 * it. A tutorial dialogue view lies over the frame for subclasses that talk the player through it.
 */
public abstract class GenericContainerFragment extends BaseDialogFragment {
    /**
     * Null until onCreateView has run, so subclasses can only use it after the view has been
     * built.
     */
    protected TutorialDialogueView tutorialDialogueView;

    public abstract String getTitle();

    public abstract View setupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent style so the screen behind shows around the frame.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.generic_container_fragment, container, false);
        ((TextView) v.findViewById(R.id.fragment_title)).setText(getTitle());

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        v.findViewById(R.id.fragment_close).setOnClickListener(close);
        // The root view also dismisses, so taps that reach it from outside the frame close the
        // pop-up.
        v.setOnClickListener(close);

        ViewGroup content = v.findViewById(R.id.fragment_content);
        // The content area is passed as the parent for layout; attaching happens here, and a null
        // result leaves the frame empty.
        View contentView = setupView(inflater, content, savedInstanceState);
        if (contentView != null) {
            content.addView(contentView);
        }
        tutorialDialogueView = (TutorialDialogueView) v.findViewById(R.id.tutorial_dialogue_view);
        return v;
    }
}
