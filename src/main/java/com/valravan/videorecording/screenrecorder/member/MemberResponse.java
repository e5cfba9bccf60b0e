/*
 * Lists members, each an id, nickname and avatar URL, with a static check that treats two members
 * as the same by id.
 */
package com.valravan.videorecording.screenrecorder.member;

import android.text.TextUtils;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import java.util.List;

public class MemberResponse extends ApiResponse {

    public List<MemberInfo> members;

    public static class MemberInfo extends Placeholder {
        public String id;
        public String nickname;
        public String avatarUrl;

        public MemberInfo() { }

        public MemberInfo(String id, String nickname, String avatarUrl) {
            this.id = id;
            this.nickname = nickname;
            this.avatarUrl = avatarUrl;
        }

        /**
         * The same reference, including both null, gives true, and exactly one null gives false.
         * Otherwise ids are compared with TextUtils.equals, so two members whose ids are both null
         * also match.
         */
        public static boolean isSameMember(MemberInfo info0, MemberInfo info1) {
            return info0 == info1 || info0 != null && info1 != null && TextUtils.equals(info0.id, info1.id);
        }
    }

}
