/*
 * Wraps an InfoId together with the GID of the node it came from, and turns the pair into a text
 * code and back again. toString encodes the node GID and the id key's name as bytes with Base62,
 * encodes the numeric id with encTo62, and joins the parts with "." and ":". parse splits on the
 * first "." and the last ":" and reverses each part, looking up the key name through IdKeys.
 * isTraceCode checks only the order of the separators, not the content of the parts.
 */
package com.gp.info;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.gp.common.GeneralConsts;
import com.gp.common.IdKeys;
import com.gp.common.Identifier;
import com.gp.common.InfoId;
import com.gp.util.Base62;


/**
 * 跟踪代码类，为公开传递的ID信息封装了访问来源信息，便于提取、存储
 * 跟踪代码为一个字符串，格式：{base62(node_gid)}.{base62(id_key)}:{62(id)}
 * 系统使用简化的BASE62编码，可以做URL的参数。
 *
 */
public class TraceCode {
    
    /**
     * 访问来源的节点GID
     */
    private String  nodeGid = null;
    
    /**
     * 原始信息信息
     */
    private InfoId infoId = null;
    
    
    public TraceCode(String nodeGid,InfoId infoId){
        this.nodeGid = nodeGid;
        this.infoId = infoId;
    }

    public String getNodeGid() {
        return nodeGid;
    }

    public void setNodeGid(String nodeCode) {
        this.nodeGid = nodeCode;
    }
    
    public InfoId getInfoId() {
        return infoId;
    }

    public void setInfoId(InfoId infoId) {
        this.infoId = infoId;
    }

    public Identifier getIdKey() {
        return this.infoId==null?null:this.infoId.getIdKey();
    }
    
    /**
     * 判断是否是全局跟踪
     * @return
     */
    public boolean isGlobalTrace() {
        // The node kind comes from the first letter of nodeGid: G is global, C or E is center, N
        // is branch. A null nodeGid throws here.
        return this.nodeGid.startsWith("G");
    }
    
    /**
     * 判断是否是中心跟踪
     * @return
     */
    public boolean isCenterTrace() {
        return this.nodeGid.startsWith("C") || this.nodeGid.startsWith("E");
    }
    
    /**
     * 判断是否是分支跟踪
     * @return
     */
    public boolean isBranchTrace() {
        return this.nodeGid.startsWith("N");
    }
    
    public String toString() {
        // Only infoId is checked, but nodeGid is also used below, so both must be set.
        Preconditions.checkNotNull(this.infoId, "the InfoId can't be null.");
        StringBuffer sb = new StringBuffer(30);
        
        sb.append(Base62.encode(this.nodeGid.getBytes()));
        sb.append(".");
        // The key's enum name is encoded, not its id column, so parse must be able to look the key
        // up by that name.
        sb.append(Base62.encode(this.infoId.getIdKey().name().getBytes()));
        sb.append(":");
        sb.append(Base62.encTo62(this.infoId.getId()));
        return sb.toString();
    }
    
    public int hashCode() {
        // infoId must not be null here, because its toString is called.
        return Objects.hashCode(this.nodeGid, this.infoId.toString());
    }
    
    /**
     * 解析出跟踪代码 
     * @param traceCode
     * @return
     */
    public static TraceCode parse(String traceCode) {
        int nodePos = traceCode.indexOf(".");
        // If either separator is missing, its position is -1 and the substring calls below throw.
        int idPos   = traceCode.lastIndexOf(":");
        
        String nodePart  = traceCode.substring(0, nodePos);
        String idfPart   = traceCode.substring(nodePos+1, idPos);
        String idPart    = traceCode.substring(idPos+1);
        
        String nodeGid = new String(Base62.decode(nodePart));
        InfoId infoId = IdKeys.getInfoId(new String(Base62.decode(idfPart)), Base62.decFrom62(idPart));
        
        return new TraceCode(nodeGid, infoId);
    }
    
    /**
     * 生成全局ID的跟踪码
     * @param infoId
     * @return
     */
    public static String newGlobalTrace(InfoId infoId) {
        return new TraceCode(GeneralConsts.GLOBAL_NID, infoId).toString();
    }
    
    /**
     * 生成本地的跟踪码
     * @param  nodeGid: 本地的节点GID
     * @param  infoId
     * @return
     */
    public static String newNodeTrace(String nodeGid, InfoId infoId) {
        return new TraceCode(nodeGid, infoId).toString();
    }
    
    /**
     * 判断字符串是否是一个有效的跟踪码
     * @param code
     * @return
     */
    public static boolean isTraceCode(String code) {
        if(Strings.isNullOrEmpty(code)) return false;
        int nodePos = code.indexOf(".");
        int idPos   = code.lastIndexOf(":");
        // For "abc.de:f", nodePos is 3 and idPos is 6, so the result is true. A leading "." or a
        // ":" that only comes before the first "." gives false.
        return nodePos > 0 && idPos > nodePos;
    }
}
