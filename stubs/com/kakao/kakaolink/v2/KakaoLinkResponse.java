/* Stand-in for the Kakao SDK's answer to a sent link. */
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
