/*
 * Opens Register on its help menu and walks all four entries: the FAQ's expandable questions, the
 * terms and the legal notices, each closed by the screen's button, and the privacy policy, which
 * goes to a browser. choose and layout force a measure and layout pass around each click, because
 * ListView.getChildAt returns only rows that have been laid out. The main looper is idled between
 * steps so fragment changes take effect. Pictures of each screen go to target through TestSupport.
 */
package fr.dorriria.amomdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import fr.dorriria.amomdrive.fragments.FaqFragment;
import fr.dorriria.amomdrive.fragments.HelpFragment;
import fr.dorriria.amomdrive.fragments.LegalFragment;
import fr.dorriria.amomdrive.fragments.TermsFragment;

/** The help list, the FAQ, the terms, the legal notices and the privacy policy link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

    @Test
    public void helpOpensFaqTermsLegalNoticesAndPrivacyPolicy() throws Exception {
        // The menu extra "aide" selects the help list.
        Register r = Robolectric.buildActivity(Register.class, new Intent().putExtra("menu", "aide")).setup().get();
        ListView list = r.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("FAQs", list.getAdapter().getItem(0));
        TestSupport.picture(r, "help");

        // FAQ: a topic opens its questions, a question its answer.
        choose(r, 0);
        assertTrue(r.getSupportFragmentManager().findFragmentById(R.id.conLogContainer) instanceof FaqFragment);
        ExpandableListView faq = r.findViewById(R.id.listView);
        assertEquals(3, faq.getExpandableListAdapter().getGroupCount());
        // Clicking the first topic expands it; after a new layout its first question is child row
        // 1, under the topic header at row 0.
        faq.performItemClick(faq.getChildAt(0), 0, 0);
        layout(r);
        View row = faq.getChildAt(1);
        assertEquals("À quoi sert la pastille ?", ((TextView) row.findViewById(R.id.question)).getText().toString());
        // The answer stays GONE until its question row is clicked.
        assertEquals(View.GONE, row.findViewById(R.id.reponse).getVisibility());
        row.performClick();
        layout(r);
        assertTrue(((TextView) row.findViewById(R.id.reponse)).getText().toString().startsWith("Placée dans votre véhicule"));
        assertTrue(row.findViewById(R.id.reponse).isShown());
        TestSupport.picture(r, "help-faq");
        // Back leaves the FAQ, so the help list is showing for the next choice.
        r.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Terms of use from CGU.html; the button goes back to the list.
        choose(r, 1);
        assertTrue(r.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TermsFragment);
        assertTrue(((TextView) r.findViewById(R.id.CGU)).getText().toString().startsWith("Conditions générales d'utilisation de Velora Go"));
        TestSupport.picture(r, "help-cgu");
        // The button closes the terms: the help list comes back in conLogContainer, and container
        // holds no fragment.
        r.findViewById(R.id.register_register_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(r.getSupportFragmentManager().findFragmentById(R.id.conLogContainer) instanceof HelpFragment);
        assertEquals(null, r.getSupportFragmentManager().findFragmentById(R.id.container));

        // Legal notices from MentionsLegales.html.
        choose(r, 2);
        assertTrue(r.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LegalFragment);
        assertTrue(((TextView) r.findViewById(R.id.textmentions)).getText().toString().startsWith("Mentions légales"));
        TestSupport.picture(r, "help-legal");
        // Closed the same way so the list is back for the last choice.
        r.findViewById(R.id.register_register_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Privacy policy: the browser.
        choose(r, 3);
        // The privacy entry starts a view intent on the address string instead of showing a
        // fragment.
        Intent browser = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(r.getString(R.string.privacyPolicyAdress), browser.getDataString());
    }

    private static void choose(Register r, int item) {
        // Lays out before the click so the row exists, idles so the click's fragment change runs,
        // then lays out again so the new views get sizes.
        layout(r);
        ListView list = r.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
        layout(r);
    }

    private static void layout(Register r) {
        View root = r.getWindow().getDecorView();
        // Measures the decor view at exactly its current size and lays it out in place, so child
        // views are positioned.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }
}
