package com.oblezo.mvutil;

public class StringUtils {
	
	/**
	 * 통합아이디(인증용 아이디 + "@" + 도메인) 생성
	 * @param authName 인증용 아이디(즉, mailAddress@mailDomain 에서 mailAddress 를 의미)
	 * @param domain mailAddress@mailDomain 에서 mailDomain 을 의미
	 */
	public static String makeUri(String authName, String domain) {
		if(authName == null) authName = "";
		if(domain == null) domain = "";
		String uri = "";
		if(!authName.equals("") && domain.equals("")){
			uri = authName;
		} else if(!authName.equals("") && !domain.equals("")){
			uri = authName + "@" + domain;
		}
		return uri;
	}
	
	/**
	 * 통합아이디 중에 인증용 아이디 부분 추출
	 * @param uri 통합아이디(인증용 아이디 + "@" + 도메인)
	 * @return 인증용 아이디
	 */
	public static String getFirstFromUri(String uri) {
		if(uri == null) return "";
		// split drops trailing empty parts, so "user@" gives one part and the whole "user@" is
		// returned. For "a@b@c", the first part is "a" and the second is "b".
		String[] parts = uri.split("@");
		String mailAddress = "";
		if(parts.length > 1){
			mailAddress = parts[0];
		} else {
			mailAddress = uri;
		}
		return mailAddress;
	}
	
	/**
	 * 통합아이디 중에 도메인 부분 추출
	 * @param uri 통합아이디(인증용 아이디 + "@" + 도메인)
	 * @return 도메인
	 */
	public static String getSecondFromUri(String uri) {
		if(uri == null) return "";
		String[] parts = uri.split("@");
		String mailDomain = "";
		if(parts.length > 1){
			mailDomain = parts[1];
		} 
		return mailDomain;
	}
	
	/**
	 * 빈 문자열 교환
	 * @param str
	 * @return null 또는 "" 인 경우 null로 리턴
	 */
	public static String checkEmptyString(String str){
		if(str == null){
			return null;
		} else {
			if(str.equals("")){
				return null;
			} else {
				return str;
			}
		}
	}
	
	/**
	 * 구분자(정규식)로 분리된 String을 하나로 합친다.
	 * 
	 * @param cuts : 분리할 String
	 * @param delimeter : 구분자(정규식)
	 * @return String : 분리된 String 을 하나로 만들어 반환한다.
	 */
	public static String splitAndUnitByChar(String cuts, String delimeter){
		// delimeter is a regular expression, and a null cuts throws. For example, "a,b,,c" with
		// "," gives "abc".
		String[] cut = cuts.split(delimeter);
		String content = cut.length > 0 ? cut[0] : "";
		for(int i = 1; i < cut.length; i++){
			content += cut[i];
		}		
		return content;
	}
}
