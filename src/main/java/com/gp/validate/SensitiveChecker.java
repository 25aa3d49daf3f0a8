/*
 * Finds listed sensitive words in text with an Aho-Corasick trie and can mask them. Words and the
 * case option go into a builder, and each change drops the built trie. The next filter call
 * rebuilds it, so later additions take effect. The masking overload runs that search and
 * overwrites each match.
 */
package com.gp.validate;

import com.google.common.base.Strings;

import java.util.Collection;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 以Trie方式对字符串進行查找,可確認是否有特定敏感字，並產生過濾後的字串
 */
public class SensitiveChecker {
	static Logger LOGGER = LoggerFactory.getLogger(SensitiveChecker.class);
	private Trie trie;
	private Trie.TrieBuilder tbuilder = null;

	public SensitiveChecker() {
		this.tbuilder = Trie.builder();
	}

	/***
	 * 將輸入傳換成要比對的字串
	 * 
	 * @param patterns 可比對的words字串
	 */
	public void addWords(String... patterns) {
		tbuilder.addKeywords(patterns);
		trie = null;

	}
	
	
	/***
	 * 忽略大小寫
	 */
	public void ignoreCase(){
		tbuilder.ignoreCase();
		trie = null;
	}

	/***
	 * 執行字串查詢,傳入查詢字串,傳回敏感字列表
	 * 
	 * @param text 查詢的字串
	 * @return 比對的敏感字列表
	 */
	public Collection<Emit> filter(String text) {
		if (trie == null) {
			trie = tbuilder.build();
		}
		return trie.parseText(text);
	}

	/***
	 * 執行字串查詢,傳入查詢字串,傳回將敏感字轉為遮罩字元的字串
	 * 
	 * @param text 查詢的字串
	 * @param maskChar 要取代的字元
	 * @return 傳回將敏感字轉為遮罩字元的字串
	 */
	public StringBuffer filter(String text, Character maskChar){
		Collection<Emit> emits = filter(text);
		StringBuffer newBuf = new StringBuffer(text);
		for (Emit emit : emits) {
			// Emit end is inclusive: a match at 3..5 gives a three-character mask, and replace
			// takes end+1 as its exclusive bound. Because the lengths are equal, the offsets of
			// later emits stay valid.
			String maskStr = Strings.repeat(String.valueOf(maskChar), emit.getEnd() - emit.getStart() + 1);
			LOGGER.info("{} => {}-{}", emit.getKeyword(), emit.getStart(), emit.getEnd());
			newBuf.replace(emit.getStart(), emit.getEnd()+1, maskStr);

		}

		return newBuf;
	}

}
