// 各脚本环境（env）提供给脚本的上下文变量的输入提示：[{title, text}]
var contexts = {
	api_script: [
		{title: "$request // 请求：data 请求数据，requestURL 请求地址", text: "$request"},
		{title: "$params // 请求数据", text: "$params"}
	]
};
contexts[env] || [];
