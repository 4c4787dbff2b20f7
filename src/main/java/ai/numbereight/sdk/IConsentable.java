package ai.numbereight.sdk;

import ai.numbereight.sdk.types.ConsentOptionsProperty;

import java.util.List;

/**
 * Implemented by parts that may run only with the user's consent to the properties they list.
 */
public interface IConsentable {
    List<ConsentOptionsProperty> getRequiredConsentOptions();
}
