/*
 * Stand-in of the Sobot customer-service chat SDK (com.sobot.chat), which no registry serves in
 * this form: who starts a chat and about what. It keeps the user, name and consulting content it is
 * handed; the other fields it takes and drops (no chat is opened).
 */
package com.sobot.chat.api.model;

public class Information {

    private String uid;
    private String uname;
    private ConsultingContent consultingContent;

    public void setAppkey(String appkey) {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setFace(String face) {
    }

    public void setEmail(String email) {
    }

    public void setTel(String tel) {
    }

    public ConsultingContent getConsultingContent() {
        return consultingContent;
    }

    public void setConsultingContent(ConsultingContent consultingContent) {
        this.consultingContent = consultingContent;
    }

    public void setShowSatisfaction(boolean showSatisfaction) {
    }
}
