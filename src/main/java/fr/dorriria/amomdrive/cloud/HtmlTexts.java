/*
 * Holds the app's fixed styled texts as Spanned values, each parsed once from an HTML string when
 * the class is first used, so views can show the colour and bold markup directly. Many labels and
 * paragraphs share one grey font colour, titles use bold tags, and some texts mix several coloured
 * spans inside one sentence.
 */
package fr.dorriria.amomdrive.cloud;

import android.text.Html;
import android.text.Spanned;

public class HtmlTexts {
    /**
     * Bold title in the dark blue that the logo and hint texts below also use; changing it here
     * does not change those copies.
     */
    static final public Spanned appNameTitle = Html.fromHtml("<font color='#004c99'><b>Velora Go</b></font>");
    static final public Spanned discoverTitle = Html.fromHtml("<font color='#646464'><b>Découvrez</b></font>");
    static final public Spanned personalDataTitle = Html.fromHtml("<font color='#646464'><b>Données personnelles</b></font>");
    /**
     * Green bold title; the same colour and markup reappear inline in scorecoActivationHint, so
     * any change should be made in both places.
     */
    static final public Spanned scorecoTitle = Html.fromHtml("<font color='#8EA900'><b>SCORECO</b></font>");
    static final public Spanned cancelLabel = Html.fromHtml("<font color='#646464'>Annuler</font>");
    static final public Spanned continueLabel = Html.fromHtml("<font color='#646464'>Continuer</font>");
    static final public Spanned okLabel = Html.fromHtml("<font color='#646464'>OK</font>");
    /**
     * Two bold spans in different blues sit next to each other to form one logo word;
     * noPastilleMessage repeats this markup inline.
     */
    static final public Spanned scorAutoLogo = Html.fromHtml("<font color='#004c99'><b>SCOR</b></font><font color='#00ccff'><b>AUTO</b></font>");
    static final public Spanned loyaltyText = Html.fromHtml("<font color='#646464'>En utilisant l’application vous pouvez bénéficier d’avantages fidélité sur votre contrat d’assurance. N’hésitez pas à contacter nos conseillers. </font>");
    /**
     * Titles with no font tag take their colour from the view that displays them.
     */
    static final public Spanned myAccountTitle = Html.fromHtml("<b>Mon Compte</b>");
    static final public Spanned settingsTitle = Html.fromHtml("<b>Paramètres</b>");
    /**
     * Plain text with one inline green bold span, so only that word is styled.
     */
    static final public Spanned scorecoActivationHint = Html.fromHtml("Pour activer <font color='#8EA900'><b>SCORECO</b></font>, 3 dernières informations sont nécessaires. Sinon poursuivez l’inscription.");
    /**
     * A bold blue name with a leading space sits inside plain text, while the menu name is bold
     * only and keeps the view's colour.
     */
    static final public Spanned subscribeHint = Html.fromHtml("Si vous venez de souscrire une assurance<font color='#004c99'><b> Velora Go</b></font>, une pastille vous sera envoyée prochainement. Vous pourrez alors la synchroniser avec votre téléphone en allant dans le menu <b>Paramètres</b> de l’application.");
    /**
     * Bold names inside the grey span keep the grey colour, because only the outer font tag sets
     * it.
     */
    static final public Spanned pastilleInfo = Html.fromHtml("<font color='#646464'>A quoi sert la pastille <b>Velora Go</b>? Votre pastille permet, une fois installée, de reconnaitre votre téléphone et de lancer automatiquement l’enregistrement de vos données de conduite nécessaires au calcul de votre score. Là encore, pas d’enregistrement de vos trajets ni de géolocalisation!  Votre pastille <b>Velora Go</b> doit être placée à l’intérieur de votre véhicule.</font>");
    /**
     * Descriptions of the score categories; each text states that 5 is the best rating and 1 the
     * worst.
     */
    static final public Spanned ecoDrivingDescription = Html.fromHtml("<font color='#646464'>Mesure le comportement économe en fonction de votre comportement de conduite et des informations d'énergie et d'émission de votre véhicule. Une note à 5 indique une consommation maitrisée de carburant lorsque une note à 1 indique une consommation excessive de carburant.</font>");
    static final public Spanned co2Description = Html.fromHtml("<font color='#646464'>Mesure les émissions de CO2 (dioxyde de carbone) de votre véhicule. Vous pouvez compenser ce CO2, c'est à dire contribuer au respect de l'environnement par une action de développement durable. Pour cela, c'est très simple, il suffit d'appuyer sur le bouton CO2.</font>");
    static final public Spanned turnDescription = Html.fromHtml("<font color='#646464'>Mesure en moyenne l’intensité de virage. Une note à 5 indique une conduite prudente dans les virages lorsque une note à 1 indique des virages secs.</font>");
    static final public Spanned brakingDescription = Html.fromHtml("<font color='#646464'>Mesure en moyenne l’intensité avec laquelle vous freinez. Une note à 5 indique une bonne souplesse de freinage lorsque une note à 1 indique des freinages forts.</font>");
    static final public Spanned legalNoticesTitle = Html.fromHtml("<b>Mentions Légales</b>");
    static final public Spanned helpTitle = Html.fromHtml("<b>Aide</b>");
    static final public Spanned cguTitle = Html.fromHtml("<b>CGU</b>");
    static final public Spanned faqTitle = Html.fromHtml("<b>FAQ</b>");
    /**
     * Contains no tags; fromHtml still returns a Spanned, so callers can treat every constant the
     * same way.
     */
    static final public Spanned locationConsentMessage = Html.fromHtml("Pour profiter des avantages de votre application Velora Go, de la notation de vos trajets, et pour garantir leur enregistrement automatique grâce à la pastille, merci d'autoriser la collecte des données de localisation de votre téléphone et ce même lorsque l'application est en arrière plan et que vous ne l'utilisez pas activement.");
    static final public Spanned pastilleNotFoundMessage = Html.fromHtml("Pastille non-détectée. Veuillez réessayer ou procéder à la synchronisation ultérieurement.");
    /**
     * Short button labels with no markup.
     */
    static final public Spanned laterLabel = Html.fromHtml("Plus tard");
    static final public Spanned syncLabel = Html.fromHtml("Synchroniser");
    /**
     * Bold is opened separately around each span, because the inner font tags switch colour in the
     * middle of the sentence.
     */
    static final public Spanned noPastilleMessage = Html.fromHtml("<b>Vous n'avez pas de pastille ? Vous pouvez quand même mesurer votre </b><font color='#004c99'><b>SCOR</b></font><font color='#00ccff'><b>AUTO</b></font><b>.</b>");
    /**
     * Two bold blue button names are embedded in plain text, with their surrounding spaces placed
     * inside the bold spans.
     */
    static final public Spanned recordTripHint = Html.fromHtml("Pensez simplement à appuyer sur<font color='#004c99'><b> ENREGISTRER MA CONDUITE </b></font>au début du trajet et<font color='#004c99'><b> ARRETER L'ENREGISTREMENT </b></font>à la fin de votre trajet.");
    static final public Spanned termsNotAcceptedMessage = Html.fromHtml("<font color='#646464'>Vous devez accepter les conditions générales d’utilisation pour utiliser l’application. En cas de refus, veuillez contacter votre agence Corvane Mutuelle.\u00a0</font>");
    static final public Spanned refusedTermsMessage = Html.fromHtml("<font color='#646464'>Vous avez refusé les Conditions Générales, nous vous invitons à contacter votre agence Corvane Mutuelle.</font>");
    /**
     * Plain message with no markup, shown in the view's own text colour.
     */
    static final public Spanned dataRefusalMessage = Html.fromHtml("Si vous n'acceptez pas l'utilisation et le stockage de vos données de conduite, vous ne pourrez bénéficier ni de l'application ni de ses avanges. En cas de refus, veuillez contacter votre agence Velora.");
    static final public Spanned appDisabledMessage = Html.fromHtml("L'application est désactivée. Merci d'accepter l'utilisation de vos données de conduite.");
}
