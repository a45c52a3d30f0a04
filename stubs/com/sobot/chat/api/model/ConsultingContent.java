/*
 * Stand-in of the Sobot customer-service chat SDK (com.sobot.chat), which no registry serves in
 * this form: the product card a consultation is about. It keeps the title it is handed; the image
 * and description it takes and drops (no chat is opened).
 */
package com.sobot.chat.api.model;

public class ConsultingContent {

    private String sobotGoodsTitle;

    public String getSobotGoodsTitle() {
        return sobotGoodsTitle;
    }

    public void setSobotGoodsTitle(String sobotGoodsTitle) {
        this.sobotGoodsTitle = sobotGoodsTitle;
    }

    public void setSobotGoodsImgUrl(String sobotGoodsImgUrl) {
    }

    public void setSobotGoodsDescribe(String sobotGoodsDescribe) {
    }
}
