/*
 * Wraps login data: the bduss string, a message robot switch, and user info that reuses
 * PaypalAccountResponse.PaypalAccountInfo.
 */
package com.valravan.videorecording.screenrecorder.donate;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class LoginResponse extends ApiResponse{

    public LoginInfo login;

    public static class LoginInfo extends Placeholder {
        public String bduss;
        public boolean messageRobotEnabled;
        public PaypalAccountResponse.PaypalAccountInfo userInfo;

        /**
         * Prints user info through PaypalAccountInfo's toString. The robot flag follows its label
         * with no separator, so the text reads, for example, messageRobotEnabletrue.
         */
        @Override
        public String toString() {
            return "LoginResponse{" +
                    "bduss='" + bduss +
                    ", userInfo=" + userInfo +
                    ", messageRobotEnable" + messageRobotEnabled +
                    '}';
        }
    }
}
