/*
 * Plain data holder whose public snake_case fields mirror a region-agreement payload: a title,
 * region labels and colours, confirm-button text and a list of sections that can carry
 * required-flagged items. AgreementView reads it to build the checkbox tree, and a section's type
 * string chooses between link text and a row of items.
 */
package com.calteren.jm.agreement.model;

import java.util.List;

public class DataBean {
    public int agreement_id;
    public String title;
    public String region;
    public String region_code;
    public String area_code;
    public boolean need_agree;
    public String content;
    public List<PolicyBean> policies;
    public List<SectionBean> sections;
    public String confirm_button_text;
    public String region_prefix;
    public String region_prefix_color;
    public String content_color;

    public static class PolicyBean {
        public String policy_url;
        public String policy_name;
    }

    public static class SectionBean {
        public String id;
        public String type;
        public String content;
        public String content_prefix;
        public String content_suffix;
        public String link;
        public String link_color;
        public boolean required;
        public List<ItemBean> items;
    }

    public static class ItemBean {
        public String id;
        public String content;
        public boolean required;
    }
}
