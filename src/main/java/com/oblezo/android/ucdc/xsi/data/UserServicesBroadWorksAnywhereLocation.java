/*
 * Models one BroadWorks Anywhere location: a phone number and description, an alternate outbound
 * number, three boolean flags and a list of criteria activations. It is built either from values
 * in code or from a parsed JSON object whose fields sit under a nested BroadWorksAnywhereLocation
 * object as dollar values. Each string flag counts as set only when it equals exactly "true".
 * Setters and addCriteriaActivation then change the state, and toJsonObject, toJsonString and
 * toString write it back out. The two JSON writers differ: only toJsonString wraps the fields in
 * the outer key, skips optional parts and escapes slashes.
 */
package com.oblezo.android.ucdc.xsi.data;

import com.oblezo.android.infra.json.Jsonable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserServicesBroadWorksAnywhereLocation extends BaseUserServices {

    /**
     * Set only by the constructors and has no setter, so a location keeps the same number for its
     * lifetime.
     */
    private final String phoneNumber;
    private String description;
    private String outboundAlternateNumber;
    private boolean broadworksCallControl;
    private boolean useDiversionInhibitor;
    private boolean answerConfirmationRequired;
    /**
     * Filled by the JSON constructor and by addCriteriaActivation; callers only see it through the
     * read-only view from getCriteriaActivationList.
     */
    private final List<CriteriaActivation> criteriaActivationList = new ArrayList<>();




    /**
     * Passes the fixed name "BroadWorksAnywhereLocation" to the base constructor. The alternate
     * number stays null, the three flags stay false and the criteria list stays empty until
     * setters or addCriteriaActivation change them.
     */
    public UserServicesBroadWorksAnywhereLocation(String version, boolean active, String phoneNumber,
                                                  String description) {
        super("BroadWorksAnywhereLocation", version, active);
        this.phoneNumber = phoneNumber;
        this.description = description;
    }

    /**
     * The base constructor gets the whole object, while every field below is read from the nested
     * BroadWorksAnywhereLocation object.
     */
    public UserServicesBroadWorksAnywhereLocation(JSONObject json, String version) throws JSONException {
        super(json, "BroadWorksAnywhereLocation", version);
        JSONObject broadWorksAnyhwhereLocation = getJsonObjectValue(json, "BroadWorksAnywhereLocation");
        phoneNumber = getJsonDollarValue(broadWorksAnyhwhereLocation,"phoneNumber");
        description = getJsonDollarValue(broadWorksAnyhwhereLocation,"description");
        // Assigns active from the nested object after the base constructor has run. Only the exact
        // string "true" matches, so "TRUE", "yes" or a null value all give false.
        active = "true".equals(getJsonDollarValue(broadWorksAnyhwhereLocation, activeKey));
        outboundAlternateNumber = getJsonDollarValue(broadWorksAnyhwhereLocation,"outboundAlternateNumber");
        broadworksCallControl = "true".equals(getJsonDollarValue(broadWorksAnyhwhereLocation,"broadworksCallControl"));
        useDiversionInhibitor = "true".equals(getJsonDollarValue(broadWorksAnyhwhereLocation,"useDiversionInhibitor"));
        answerConfirmationRequired = "true".equals(getJsonDollarValue(broadWorksAnyhwhereLocation,"answerConfirmationRequired"));

        // criteriaActivation may be a single object or an array of objects
        Object object = getObjectValue(broadWorksAnyhwhereLocation, "criteriaActivation");
        // A missing criteriaActivation entry leaves the list empty.
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                CriteriaActivation criteriaActivation = new CriteriaActivation(jsonObject, version);
                criteriaActivationList.add(criteriaActivation);
            } else {
                // Any non-null value that is not a JSONObject is treated as an array; a value of
                // another type makes this cast throw ClassCastException.
                JSONArray criteriaActivationArray = (JSONArray) object;
                //noinspection ForLoopReplaceableByForEach
                for(int i = 0; i < criteriaActivationArray.length(); i++) {
                    // getJSONObject throws JSONException for an element that is not an object,
                    // which aborts construction with a partly filled list.
                    JSONObject jsonObject = criteriaActivationArray.getJSONObject(i);
                    CriteriaActivation criteriaActivation = new CriteriaActivation(jsonObject, version);
                    criteriaActivationList.add(criteriaActivation);
                }
            }
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOutboundAlternateNumber() {
        return outboundAlternateNumber;
    }

    public void setOutboundAlternateNumber(String outboundAlternateNumber) {
        this.outboundAlternateNumber = outboundAlternateNumber;
    }

    public boolean isBroadworksCallControl() {
        return broadworksCallControl;
    }

    public void setBroadworksCallControl(boolean broadworksCallControl) {
        this.broadworksCallControl = broadworksCallControl;
    }

    public boolean isUseDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
        this.useDiversionInhibitor = useDiversionInhibitor;
    }

    public boolean isAnswerConfirmationRequired() {
        return answerConfirmationRequired;
    }

    public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
        this.answerConfirmationRequired = answerConfirmationRequired;
    }

    /**
     * This is a read-only view rather than a copy, so later addCriteriaActivation calls show up in
     * it, and callers cannot add or remove entries through it.
     */
    public List<CriteriaActivation> getCriteriaActivationList() {
        return Collections.unmodifiableList(criteriaActivationList);
    }

    /**
     * Appends without checking for duplicates, so the same criteria name can be added twice and is
     * then serialized twice.
     */
    public void addCriteriaActivation(String version, boolean active, String criteriaName, String uri) {
        CriteriaActivation criteriaActivation = new CriteriaActivation(version,active,criteriaName, uri);
        criteriaActivationList.add(criteriaActivation);
    }


    /**
     * Writes the fields as one flat object with no outer BroadWorksAnywhereLocation key. It always
     * writes the criteriaActivation array, which is empty when no criteria exist, and it always
     * writes the alternate number, even when that is null.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("@xmlns", jsonDollarValue(xmlns));
        json.put("phoneNumber", jsonDollarValue(phoneNumber));
        json.put(activeKey, jsonDollarValue(active));
        json.put("outboundAlternateNumber", jsonDollarValue(outboundAlternateNumber));
        json.put("description", jsonDollarValue(description));
        json.put("broadworksCallControl", jsonDollarValue(broadworksCallControl));
        json.put("useDiversionInhibitor", jsonDollarValue(useDiversionInhibitor));
        json.put("answerConfirmationRequired", jsonDollarValue(answerConfirmationRequired));
        JSONArray list = new JSONArray();
        for(CriteriaActivation criteriaActivation : criteriaActivationList) {
            list.put(criteriaActivation.toJsonObject());
        }
        json.put("criteriaActivation", list);
        return json;
    }

    /**
     * Builds the text by hand so that everything nests under BroadWorksAnywhereLocation and
     * optional parts can be dropped; jsonCollectionStr serializes the criteria activations through
     * the Jsonable interface.
     */
    @Override
    public String toJsonString() throws JSONException {

        StringBuilder sb = new StringBuilder();
        sb.append("{\"BroadWorksAnywhereLocation\":{");
        sb.append(jsonDollarValueStr("@xmlns", xmlns)).append(",");
        sb.append(jsonDollarValueStr("phoneNumber", phoneNumber)).append(",");
        sb.append(jsonDollarValueStr("description", description)).append(",");
        sb.append(jsonDollarValueStr(activeKey, active)).append(",");
        // A null alternate number is left out entirely, so the key is absent rather than written
        // with an empty value.
        if (outboundAlternateNumber != null) {
            sb.append(jsonDollarValueStr("outboundAlternateNumber", outboundAlternateNumber)).append(",");
        }
        sb.append(jsonDollarValueStr("broadworksCallControl", broadworksCallControl)).append(",");
        sb.append(jsonDollarValueStr("useDiversionInhibitor", useDiversionInhibitor)).append(",");
        // No trailing comma here: the criteria part below supplies its own leading comma, so the
        // text stays valid whether or not that part is written.
        sb.append(jsonDollarValueStr("answerConfirmationRequired", answerConfirmationRequired));
        if (!criteriaActivationList.isEmpty()) {
            sb.append(",\"criteriaActivation\":");
            Collection<? extends Jsonable> collection = criteriaActivationList;
            sb.append(jsonCollectionStr(collection));
        }
        // After both objects are closed, every slash in the finished text is escaped, in keys and
        // values alike. For example, a description of "a/b" comes out as "a\/b", which JSON
        // readers decode back to the same string.
        sb.append("}}");
        // escape forward slashes in the JSON output
        return  sb.toString().replace("/", "\\/");

    }

    /**
     * Debug text that, unlike toJsonString, always lists every field, printing null values as
     * "null" and the criteria list through the list's own toString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserServicesBroadWorksAnywhereLocation");
        sb.append("{xmlns='").append(xmlns).append('\'');
        sb.append(", phoneNumber='").append(phoneNumber).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", ").append(activeKey).append("=").append(active);
        sb.append(", outboundAlternateNumber=").append(outboundAlternateNumber);
        sb.append(", broadworksCallControl=").append(broadworksCallControl);
        sb.append(", useDiversionInhibitor=").append(useDiversionInhibitor);
        sb.append(", answerConfirmationRequired=").append(answerConfirmationRequired);
        sb.append(", criteriaActivationList=").append(criteriaActivationList);
        sb.append('}');
        return sb.toString();
    }
}
