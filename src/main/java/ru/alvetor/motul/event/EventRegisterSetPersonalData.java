/*
 * Event wrapping the SignupData.PersonalData passed to the constructor, which the getter returns
 * and the setter can replace after creation.
 */
package ru.alvetor.motul.event;

import ru.alvetor.motul.model.SignupData;

public class EventRegisterSetPersonalData {
    private SignupData.PersonalData personalData;
    public EventRegisterSetPersonalData(SignupData.PersonalData data) {
        this.personalData = data;
    }

    public SignupData.PersonalData getPersonalData() {
        return personalData;
    }

    public void setPersonalData(SignupData.PersonalData personalData) {
        this.personalData = personalData;
    }
}
