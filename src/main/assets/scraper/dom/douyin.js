// 抖音直播间（live.douyin.com）弹幕采集：只返回上次之后新出现的条目。
'use strict';
var util = require('./_util');

function scrape() {
  var msgList = [];
  var items = document.querySelectorAll('.webcast-chatroom___item');
  for (var i = 0; i < items.length; i++) {
    var el = items[i];
    var nickname = util.text(el.querySelector('.webcast-chatroom___nickname')).replace(/[:：]\s*$/, '');
    var content = util.text(el.querySelector('.webcast-chatroom___content-with-emoji-text'));
    // 尚未渲染完的条目不标记，下次再取。
    if (!nickname && !content) continue;
    if (!util.fresh(el)) continue;
    msgList.push({ type: util.classify(content), nickname: nickname, content: content });
  }
  return {
    onlineNum: util.text(document.querySelector('[data-e2e="live-room-audience"]')),
    msgList: msgList
  };
}

module.exports = { scrape: scrape };
