/*
 * Holds signup form input in three parts: a role string, a PersonalData section, and a ShopData
 * section that in turn holds a DistributorRepresentative. The nested classes are static, so each
 * can be built on its own and attached through the setters. Nothing here checks or converts a
 * value.
 */
package ru.alvetor.motul.model;

public class SignupData {
    
    public static class PersonalData {
        
        public String lastName;
        
        public String firstName;
        
        public String middleName;
        
        /**
         * The birth date is three separate ints, each 0 until set, with no check that together
         * they form a real date.
         */
        public int birthDateYear;
        
        public int birthDateMonth;
        
        public int birthDateDay;
        
        public boolean isMan;
        
        public String email;
        
        public String phone;
        
        public String password;
        
    }
    
    public static class ShopData {
        
        public String city;
        
        public String region;
        
        public String shopName;
        
        public String boss;
        
        public String address;
        
        public String country;
        
        /**
         * Null until set; neither this class nor SignupData creates it.
         */
        public DistributorRepresentative distributorRepresentative;
        
    }
    
    public static class DistributorRepresentative {
        
        public String firstName;

        public String lastName;
        
    }

    public String userRole;

    public PersonalData personalData;

    public ShopData shopData;

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public PersonalData getPersonalData() {
        return personalData;
    }

    public void setPersonalData(PersonalData personalData) {
        this.personalData = personalData;
    }

    public ShopData getShopData() {
        return shopData;
    }

    public void setShopData(ShopData shopData) {
        this.shopData = shopData;
    }

}
