/*
 * Picks the directory for saved files under CommonUtil.getRootFilePath(), choosing one of two
 * subfolder paths by whether CommonUtil reports an SD card.
 */
package com.renmelio.lazyloaderdemo.util;

public class FileManager {
    /***
     * 通过CommonUtil.hasSDCard()判断是否有SD卡，返回对应的文件保存目录。
     * @return 文件保存目录
     */
    public static String getSaveFilePath() {		
		if (CommonUtil.hasSDCard()){
			return CommonUtil.getRootFilePath()+"SnowMusic/files/";
		}else{
			 return CommonUtil.getRootFilePath()+"SnowMusicSSS/files";
			 }
	}
}
