// 采集脚本共用的小工具（CommonJS，由 require('./_util') 载入）。
'use strict';

// 元素的可见文本，空白折叠为单个空格。
function text(el) {
  return el ? String(el.textContent || '').replace(/\s+/g, ' ').trim() : '';
}

// 每个元素只上报一次：首次见到时标记并返回 true。
function fresh(el) {
  if (!el || el.__hmSeen) return false;
  el.__hmSeen = true;
  return true;
}

// 按内容判断事件类型：进场、关注、点赞、礼物，其余为弹幕。
function classify(content) {
  if (/^来了$|进入直播间/.test(content)) return 'come';
  if (/关注了主播/.test(content)) return 'follow';
  if (/点赞/.test(content)) return 'like';
  if (/送出了?|送给主播/.test(content)) return 'gift';
  return 'msg';
}

module.exports = { text: text, fresh: fresh, classify: classify };
