// 编辑器自动补全的全局名称（关键字另由 keys.js 补充）：名称 -> ""
({
	"JSON": "", "Math": "", "String": "", "Number": "", "Array": "", "Object": "", "Date": "",
	"parseInt": "", "parseFloat": "", "isNaN": "", "encodeURIComponent": "", "decodeURIComponent": ""
});
