/*
 * Robolectric test that turns a JSON notification layout into views through PushPayload and
 * PushViewBuilder. It then applies the expanded views into a FrameLayout and checks that the text,
 * the button and the image each appear.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import so.plotline.insights.Models.PushPayload;
import so.plotline.insights.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushViewBuilderTest {
    @Test
    public void containerWithTextButtonAndImageIsShownInItsParent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A vertical container with a left-aligned bold text, a centered dismiss button and an
        // image whose URL is carried in the "text" field.
        JSONObject layout = new JSONObject("{\"type\":\"CONTAINER\",\"orientation\":\"VERTICAL\",\"width\":-1,\"children\":["
                + "{\"type\":\"TEXT\",\"text\":\"Your order is on its way\",\"alignment\":\"LEFT\",\"textStyle\":{\"fontWeight\":800}},"
                + "{\"type\":\"BUTTON\",\"text\":\"Track order\",\"alignment\":\"CENTER\",\"clickAction\":{\"action\":\"DISMISS\"}},"
                + "{\"type\":\"IMAGE\",\"text\":\"https://example.invalid/box.png\",\"width\":-1}]}");
        PushPayload payload = PushPayload.fromJson(new JSONObject()
                .put("notificationId", "n1").put("expandedLayout", layout.toString()));

        PushViewBuilder.PushViews views = PushViewBuilder.buildViews(context, 7, payload);
        FrameLayout parent = new FrameLayout(context);
        View shown = views.expandedViews.apply(context, parent);
        parent.addView(shown);

        ArrayList<View> found = new ArrayList<>();
        // Exactly one view carries the headline text, so it is rendered once.
        parent.findViewsWithText(found, "Your order is on its way", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        Button button = parent.findViewById(R.id.pl_button);
        assertEquals("Track order", button.getText().toString());
        assertNotNull((ImageView) parent.findViewById(R.id.pl_image));
        // images holds one entry, matching the layout's single IMAGE node.
        assertEquals(1, views.images.size());
    }
}
