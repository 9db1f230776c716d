package com.zw.tool.forward.service.personalized;

/**
 * 个性化服务类
 * 提供管理个性化设置的功能，例如获取和更新标题。
 * 
 * 功能：
 * 1. 获取当前的标题
 * 2. 更新标题
 *     
 */
public interface PersonalizedService {

    /**
     * 获取标题
     * 
     * @return 当前的标题
     */
    String getTitle();

    /**
     * 更新标题
     * 
     * @param newTitle 新的标题
     */
    void updateTitle(String newTitle);
}
