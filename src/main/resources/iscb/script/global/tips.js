// 全局函数的输入提示：[{title, text}]
[
	{title: "JSON.stringify(value) // 转为JSON文本", text: "JSON.stringify()"},
	{title: "JSON.parse(text) // 解析JSON文本", text: "JSON.parse()"},
	{title: "parseInt(text) // 转为整数", text: "parseInt()"},
	{title: "parseFloat(text) // 转为数值", text: "parseFloat()"},
	{title: "isNaN(value) // 是否不是数值", text: "isNaN()"},
	{title: "Math.round(value) // 四舍五入", text: "Math.round()"}
];
